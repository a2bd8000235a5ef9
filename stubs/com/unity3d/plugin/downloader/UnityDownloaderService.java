// Stand-in for Unity's expansion downloader service, in place of the store's file server: it
// copies the expansion file from the path that the system property SOURCE_PROPERTY names into
// getObbDir(), one chunk every CHUNK_DELAY_MS on the main looper, and tells its clients the
// state and the progress.
package com.unity3d.plugin.downloader;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Unity's service, which fetches the expansion file from Google Play's servers, this copies
 * a local file named by the SOURCE_PROPERTY system property into the expansion path. There is no
 * network access and no licence check, and a missing path ends in STATE_FAILED_FETCHING_URL.
 */
public class UnityDownloaderService extends Service {
  public static final String SOURCE_PROPERTY = "unity.downloader.source";
  static final int CHUNK_SIZE = 4096;
  static final long CHUNK_DELAY_MS = 100;

  private final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
          if (state == IDownloaderClient.STATE_DOWNLOADING) {
            removeCallbacks(copyChunk);
            setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
          }
          break;
        case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
          if (state == IDownloaderClient.STATE_PAUSED_BY_REQUEST) {
            setState(IDownloaderClient.STATE_DOWNLOADING);
            postDelayed(copyChunk, CHUNK_DELAY_MS);
          }
          break;
        case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
          clients.add(msg.replyTo);
          tell(msg.replyTo, stateMessage());
          break;
      }
    }
  };
  private final Messenger messenger = new Messenger(handler);
  private final List<Messenger> clients = new ArrayList<Messenger>();
  private int state = IDownloaderClient.STATE_IDLE;
  private RandomAccessFile source;
  private File target;
  private File partial;
  private long total;
  private long copied;

  private final Runnable copyChunk = new Runnable() {
    @Override
    public void run() {
      try {
        byte[] chunk = new byte[(int) Math.min(CHUNK_SIZE, total - copied)];
        source.readFully(chunk);
        FileOutputStream out = new FileOutputStream(partial, true);
        out.write(chunk);
        out.close();
        copied += chunk.length;
        // The speed is a fixed rate, not a measured one: 4096 / 100 gives 40.96 bytes per ms. With
        // 8192 bytes left, remaining is 8192 / 40.96 = 200 ms.
        float speed = (float) CHUNK_SIZE / CHUNK_DELAY_MS;
        Message progress = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS);
        progress.getData().putLong("total", total);
        progress.getData().putLong("progress", copied);
        progress.getData().putLong("remaining", (long) ((total - copied) / speed));
        progress.getData().putFloat("speed", speed);
        for (Messenger client : clients)
          tell(client, Message.obtain(progress));
        if (copied < total) {
          handler.postDelayed(this, CHUNK_DELAY_MS);
          return;
        }
        source.close();
        if (!partial.renameTo(target))
          throw new IOException("cannot move " + partial);
        setState(IDownloaderClient.STATE_COMPLETED);
        stopSelf();
      } catch (IOException e) {
        setState(IDownloaderClient.STATE_FAILED);
      }
    }
  };

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (state != IDownloaderClient.STATE_IDLE)
      return START_NOT_STICKY;
    setState(IDownloaderClient.STATE_FETCHING_URL);
    String path = System.getProperty(SOURCE_PROPERTY);
    try {
      target = DownloaderClientMarshaller.getExpansionFile(this);
      if (path == null || !new File(path).isFile()) {
        setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
        return START_NOT_STICKY;
      }
      source = new RandomAccessFile(path, "r");
      total = source.length();
      target.getParentFile().mkdirs();
      partial = new File(target.getPath() + ".tmp");
      partial.delete();
    } catch (IOException | PackageManager.NameNotFoundException e) {
      setState(IDownloaderClient.STATE_FAILED);
      return START_NOT_STICKY;
    }
    setState(IDownloaderClient.STATE_DOWNLOADING);
    handler.postDelayed(copyChunk, CHUNK_DELAY_MS);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }

  private Message stateMessage() {
    Message message = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
    Bundle data = message.getData();
    data.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, state);
    return message;
  }

  private void setState(int newState) {
    state = newState;
    for (Messenger client : clients)
      tell(client, stateMessage());
  }

  private void tell(Messenger client, Message message) {
    try {
      client.send(message);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }
}
