// Stand-in for the APK expansion downloader library: a client's requests as messages to the
// download service.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
  public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
  public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
  public static final int MSG_REQUEST_CLIENT_UPDATE = 3;

  public static IDownloaderService CreateProxy(final Messenger service) {
    // Offers only pause, continue and client update; the library's proxy also sends abort,
    // download-flag and status requests.
    return new IDownloaderService() {
      private void send(int what, Messenger replyTo) {
        Message message = Message.obtain(null, what);
        message.replyTo = replyTo;
        try {
          service.send(message);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }

      @Override
      public void requestPauseDownload() {
        send(MSG_REQUEST_PAUSE_DOWNLOAD, null);
      }

      @Override
      public void requestContinueDownload() {
        send(MSG_REQUEST_CONTINUE_DOWNLOAD, null);
      }

      @Override
      public void onClientUpdated(Messenger clientMessenger) {
        send(MSG_REQUEST_CLIENT_UPDATE, clientMessenger);
      }
    };
  }
}
