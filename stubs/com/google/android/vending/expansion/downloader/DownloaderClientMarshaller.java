// Stand-in for the APK expansion downloader library: starts the download service when the
// expansion file is missing, and turns the service's messages into the client's calls.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
  public static final int NO_DOWNLOAD_REQUIRED = 0;
  public static final int DOWNLOAD_REQUIRED = 2;

  public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
  public static final int MSG_ONDOWNLOADPROGRESS = 11;
  public static final String PARAM_NEW_STATE = "newState";
  public static final String EXTRA_PENDING_INTENT = "EPI";

  /** The expansion file that the package's current version needs. */
  public static File getExpansionFile(Context context) throws PackageManager.NameNotFoundException {
    int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    return new File(context.getObbDir(), "main." + versionCode + "." + context.getPackageName() + ".obb");
  }

  public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
      Class<?> serviceClass) throws PackageManager.NameNotFoundException {
    // Only looks for the main expansion file of the current version; the library can also answer
    // LVL_CHECK_REQUIRED, which this never returns.
    if (getExpansionFile(context).isFile())
      return NO_DOWNLOAD_REQUIRED;
    Intent intent = new Intent(context, serviceClass);
    intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
    context.startService(intent);
    return DOWNLOAD_REQUIRED;
  }

  public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
          client.onDownloadStateChanged(data.getInt(PARAM_NEW_STATE));
        } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
          client.onDownloadProgress(new DownloadProgressInfo(data.getLong("total"),
              data.getLong("progress"), data.getLong("remaining"), data.getFloat("speed")));
        }
      }
    });
    final ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        client.onServiceConnected(new Messenger(service));
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
    };
    return new IStub() {
      @Override
      public Messenger getMessenger() {
        return messenger;
      }

      @Override
      public void connect(Context c) {
        c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
      }

      @Override
      public void disconnect(Context c) {
        c.unbindService(connection);
      }
    };
  }
}
