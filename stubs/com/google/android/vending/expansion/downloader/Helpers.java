// Stand-in for the APK expansion downloader library: the text of each download state.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import ru.beltebex.R;

public class Helpers {
  public static int getDownloaderStringResourceIDFromState(Context ctx, int state) {
    switch (state) {
      case IDownloaderClient.STATE_IDLE:
        return R.string.state_idle;
      case IDownloaderClient.STATE_FETCHING_URL:
        return R.string.state_fetching_url;
      case IDownloaderClient.STATE_CONNECTING:
        return R.string.state_connecting;
      case IDownloaderClient.STATE_DOWNLOADING:
        return R.string.state_downloading;
      case IDownloaderClient.STATE_COMPLETED:
        return R.string.state_completed;
      case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
        return R.string.state_paused_by_request;
      case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        return R.string.state_paused_wifi_disabled;
      case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
        return R.string.state_paused_wifi_unavailable;
      case IDownloaderClient.STATE_PAUSED_ROAMING:
        return R.string.state_paused_roaming;
      case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
        return R.string.state_paused_sdcard_unavailable;
      case IDownloaderClient.STATE_FAILED_UNLICENSED:
        return R.string.state_failed_unlicensed;
      case IDownloaderClient.STATE_FAILED_FETCHING_URL:
        return R.string.state_failed_fetching_url;
      case IDownloaderClient.STATE_FAILED_CANCELED:
        return R.string.state_failed_cancelled;
      case IDownloaderClient.STATE_FAILED:
        return R.string.state_failed;
      // The library defines further states, such as network unavailable and SD card full, with
      // their own texts; none exists here, so any other number gives state_unknown.
      default:
        return R.string.state_unknown;
    }
  }
}
