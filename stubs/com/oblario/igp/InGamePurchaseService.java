// Billing stand-in for the partner's in-game purchase app, the service behind the action
// com.oblario.igp.InGamePurchaseService.BIND. It answers unpaid (cancelled) unless a test's own
// call to markPaid has marked the item paid; then it grants the item and keeps the game's answer.
// It holds no partner key, so its signature is a plain SHA-1 digest of the item data.
package com.oblario.igp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InGamePurchaseService extends Service {
  public static final int REQUEST = 1;
  public static final int GRANT = 2;
  public static final int CANCELLED = 3;
  public static final int GRANTED = 4;
  public static final int REBIND_REQUEST = 5;
  public static final int FAILED = 6;
  public static final int INVALID = 7;

  private static final Set<String> paidItems = new HashSet<String>();
  /** The game's answers to grants, in the order they came. */
  public static final List<Message> answers = new ArrayList<Message>();
  private static int transactions;

  public static void markPaid(String item) {
    paidItems.add(item);
  }

  public static void reset() {
    paidItems.clear();
    answers.clear();
  }

  /** Asks the game to bind again, as the partner's app does for a grant left pending. */
  public static void sendRebind(Context context, String partner, String game, String item) {
    context.sendBroadcast(new Intent("com.oblario.igp.REBIND").putExtra("com.oblario.igp.pn", partner)
        .putExtra("com.oblario.igp.gn", game).putExtra("com.oblario.igp.i", item));
  }

  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message request) {
      if (request.what == GRANTED || request.what == FAILED) {
        answers.add(Message.obtain(request));
        return;
      }
      Bundle data = request.getData();
      String item = data.getString("com.oblario.igp.i");
      Message reply;
      if ((request.what != REQUEST && request.what != REBIND_REQUEST) || isEmpty(item)
          || isEmpty(data.getString("com.oblario.igp.pn")) || isEmpty(data.getString("com.oblario.igp.gn"))) {
        reply = Message.obtain(null, INVALID);
      } else if (!paidItems.contains(item)) {
        reply = Message.obtain(null, CANCELLED);
      } else {
        reply = grant(item, data.getLong("com.oblario.igp.nonce"));
      }
      try {
        request.replyTo.send(reply);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  });

  private Message grant(String item, long nonce) {
    Message grant = Message.obtain(null, GRANT);
    try {
      String itemData = new JSONObject().put("Item", item).put("Nonce", nonce).toString();
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(itemData.getBytes("UTF-8"));
      grant.getData().putString("com.oblario.igp.item_data", itemData);
      grant.getData().putString("com.oblario.igp.transaction_id", "T" + (++transactions));
      grant.getData().putString("com.oblario.igp.signature", Base64.encodeToString(digest, Base64.NO_WRAP));
    } catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    grant.replyTo = messenger;
    return grant;
  }

  private static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }
}
