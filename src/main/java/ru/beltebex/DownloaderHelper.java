/*
 * Drives the Google Play expansion-file (OBB) download service and exposes its progress through
 * getters that callers poll. The constructor asks the downloader library to start
 * UnityDownloaderService if needed, and only then creates a client stub on the UI thread. Connect
 * and Disconnect bind that stub to the activity. Once the service connects, onServiceConnected
 * builds the proxy that PauseDownload and ContinueDownload use. State callbacks update
 * currentState, paused, showDashboard and finished, while progress callbacks keep the latest
 * DownloadProgressInfo for the progress getters.
 */
package ru.beltebex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.unity3d.plugin.downloader.UnityDownloaderService;

public class DownloaderHelper implements IDownloaderClient {
  private static final String LOG_TAG = "OBB";
  private int currentState;
  private boolean paused;
  /**
   * Set only by state callbacks; while false, PauseDownload and ContinueDownload do nothing.
   */
  private boolean showDashboard;
  private boolean finished;
  private Activity mainActivity;
  private String name;
  /**
   * Null until the first progress callback; the progress getters then return 0.
   */
  private DownloadProgressInfo lastProgress;

  // service part
  private IStub mDownloaderClientStub;
  /**
   * Null until onServiceConnected runs, which is what IsConnected reports.
   */
  private IDownloaderService mRemoteService;

  public DownloaderHelper(final Activity _activity, String _name) {
    name = _name;
    // The state starts at STATE_IDLE and finished at true; finished turns false only when the
    // service reports a download is required.
    currentState = IDownloaderClient.STATE_IDLE;
    paused = false;
    finished = true;

    mainActivity = _activity;

    try {
      // Build an intent that we will use to start the service
      final Intent launchIntent = new Intent(mainActivity, OverrideUnityPlayerNativeActivity.class);
      launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      launchIntent.setAction("android.intent.action.MAIN");
      launchIntent.addCategory("android.intent.category.LAUNCHER");
      // Create a PendingIntent that the download service
      // will use to launch the application.
      final PendingIntent pendingIntent = PendingIntent.getActivity(_activity,
        0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      // Start the download service (if required)
      int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
        _activity, pendingIntent, UnityDownloaderService.class);

      // If download has started, create the stub used to
      // track download progress
      if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {

        // We have a stub that we use to communicate with the
        // service
        _activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // This runs later on the UI thread, so right after construction the stub can still be
            // null and CanConnect false, even though finished is already false.
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(DownloaderHelper.this,
              UnityDownloaderService.class);
          }
        });
        finished = false;
      }
    } catch (PackageManager.NameNotFoundException e) {
      // Here no stub is created and finished stays true, so the helper behaves as if no download
      // were needed.
      Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
      e.printStackTrace();
    }
  }

  public boolean CanConnect() {
    return mDownloaderClientStub != null;
  }

  public void Connect() {
    Log.e(LOG_TAG, "TRY CONNECT mDownloaderClientStub " + name);
    // Calls made before the stub exists are silently ignored, so callers should wait for
    // CanConnect.
    if (mDownloaderClientStub != null) {
      Log.e(LOG_TAG, "CONNECT mDownloaderClientStub " + name);
      mDownloaderClientStub.connect(mainActivity);
    }
  }

  public void Disconnect() {
    if (mDownloaderClientStub != null) {
      Log.e(LOG_TAG, "DISCONNECT mDownloaderClientStub " + name);
      mDownloaderClientStub.disconnect(mainActivity);
    }
  }

  public int GetState() {
    return currentState;
  }

  public String GetStateString() {
    // The library maps the state code to a string resource id, which is resolved against the
    // activity's resources.
    return mainActivity.getString(Helpers.getDownloaderStringResourceIDFromState(mainActivity, currentState));
  }

  public boolean IsFinished() {
    return finished;
  }

  public boolean IsPaused() {
    return paused;
  }

  public boolean IsConnected() {
    return mRemoteService != null;
  }

  public boolean IsShowDashboard() {
    return showDashboard;
  }

  public void ContinueDownload() {
    // Only a connected, paused download with the dashboard shown can resume. For example, the
    // cellular-permission and failure states set showDashboard false, so the request is ignored
    // there.
    if (mRemoteService != null && paused && showDashboard) {
      mRemoteService.requestContinueDownload();
    }
  }

  public void PauseDownload() {
    // Mirrors ContinueDownload: a request is sent only when connected, running and with the
    // dashboard shown.
    if (mRemoteService != null && !paused && showDashboard) {
      mRemoteService.requestPauseDownload();
    }
  }

  // DownloaderClient implementation
  @Override
  public void onServiceConnected(Messenger m) {
    // Wraps the service's messenger in a proxy, then passes the client stub's messenger so the
    // service can send state and progress callbacks back here.
    mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
    mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
  }

  @Override
  public void onDownloadStateChanged(int newState) {
    currentState = newState;
    Log.e(LOG_TAG, "STATE CHANGED " + name);

    // Several cases fall through to log every matching state name
    switch (newState) {
      case IDownloaderClient.STATE_IDLE:
        Log.e(LOG_TAG, "STATE_IDLE");
        paused = false;
        showDashboard = true;
        break;
      // CONNECTING falls into FETCHING_URL and gets the same result: running, dashboard shown.
      case IDownloaderClient.STATE_CONNECTING:
        Log.e(LOG_TAG, "STATE_CONNECTING");
      case IDownloaderClient.STATE_FETCHING_URL:
        Log.e(LOG_TAG, "STATE_FETCHING_URL");
        paused = false;
        showDashboard = true;
        break;

      case IDownloaderClient.STATE_DOWNLOADING:
        Log.e(LOG_TAG, "STATE_DOWNLOADING");
        paused = false;
        showDashboard = true;
        break;

      // Roaming and missing SD card both count as paused with the dashboard shown, so
      // ContinueDownload can be sent.
      case IDownloaderClient.STATE_PAUSED_ROAMING:
        Log.e(LOG_TAG, "STATE_PAUSED_ROAMING");
      case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
        Log.e(LOG_TAG, "STATE_PAUSED_SDCARD_UNAVAILABLE");
        paused = true;
        showDashboard = true;
        break;

      // Both cellular-permission states are paused with the dashboard hidden, so PauseDownload and
      // ContinueDownload are both ignored.
      case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
        Log.e(LOG_TAG, "STATE_PAUSED_NEED_CELLULAR_PERMISSION");
      case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        Log.e(LOG_TAG, "STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
        showDashboard = false;
        paused = true;
        break;

      case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
        Log.e(LOG_TAG, "STATE_PAUSED_BY_REQUEST");
        paused = true;
        showDashboard = true;
        break;

      // This is the only state that sets finished back to true after a download has started.
      case IDownloaderClient.STATE_COMPLETED:
        Log.e(LOG_TAG, "STATE_COMPLETED");
        paused = false;
        showDashboard = false;
        finished = true;
        break;

      // All four failure states end paused with the dashboard hidden and leave finished false.
      case IDownloaderClient.STATE_FAILED_CANCELED:
        Log.e(LOG_TAG, "STATE_FAILED_CANCELED");
      case IDownloaderClient.STATE_FAILED:
        Log.e(LOG_TAG, "STATE_FAILED");
      case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        Log.e(LOG_TAG, "STATE_FAILED_FETCHING_URL");
      case IDownloaderClient.STATE_FAILED_UNLICENSED:
        Log.e(LOG_TAG, "STATE_FAILED_UNLICENSED");
        paused = true;
        showDashboard = false;
        break;
      // Unrecognised states are treated as paused with the dashboard shown.
      default:
        Log.e(LOG_TAG, "STATE_default");
        paused = true;
        showDashboard = true;
        break;
    }
  }

  @Override
  public void onDownloadProgress(DownloadProgressInfo progress) {
    // Only the most recent report is kept, so the getters reflect the last update.
    lastProgress = progress;
  }

  public long GetOverallTotal() {
    // Before any progress arrives this is 0. A ratio such as GetOverallProgress divided by
    // GetOverallTotal must therefore guard against zero.
    return lastProgress != null ? lastProgress.mOverallTotal : 0;
  }

  public long GetOverallProgress() {
    return lastProgress != null ? lastProgress.mOverallProgress : 0;
  }

  public long GetTimeRemaining() {
    return lastProgress != null ? lastProgress.mTimeRemaining : 0;
  }

  public float GetCurrentSpeed() {
    return lastProgress != null ? lastProgress.mCurrentSpeed : 0;
  }

}
