// Stand-in for Google Play services' sign-in service. connect signs in the device's account of
// type com.google (the one the builder names, if any) and calls onConnected; without one it calls
// onConnectionFailed with the account chooser as the resolution. Answers come on the main looper.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
  public interface ConnectionCallbacks {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {
    void onConnectionFailed(ConnectionResult result);
  }

  public static class Builder {
    private final Context context;
    private String accountName;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

    public Builder(Context context) {
      this.context = context;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
      callbacks.add(listener);
      return this;
    }

    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      failedListeners.add(listener);
      return this;
    }

    /**
     * addApi and addScope ignore their argument, whereas Play services builds the client around
     * the APIs and scopes that are added.
     */
    public Builder addApi(Object api) {
      return this;
    }

    public Builder addScope(Object scope) {
      return this;
    }

    public Builder setAccountName(String accountName) {
      this.accountName = accountName;
      return this;
    }

    public GoogleApiClient build() {
      return new GoogleApiClient(this);
    }
  }

  private final Context context;
  private final String accountName;
  private final List<ConnectionCallbacks> callbacks;
  private final List<OnConnectionFailedListener> failedListeners;
  private Account account;

  private GoogleApiClient(Builder builder) {
    context = builder.context;
    accountName = builder.accountName;
    callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
    failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
  }

  public void connect() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        for (Account a : AccountManager.get(context).getAccountsByType("com.google")) {
          if (accountName == null || accountName.equals(a.name)) {
            account = a;
            for (ConnectionCallbacks c : new ArrayList<ConnectionCallbacks>(callbacks))
              c.onConnected(null);
            return;
          }
        }
        PendingIntent chooser = PendingIntent.getActivity(context, 0, AccountManager.newChooseAccountIntent(
            null, null, new String[] {"com.google"}, false, null, null, null, null), 0);
        for (OnConnectionFailedListener l : new ArrayList<OnConnectionFailedListener>(failedListeners))
          l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, chooser));
      }
    });
  }

  /**
   * Only the account is cleared, so isConnected turns false and getAccount throws; no callback is
   * called.
   */
  public void disconnect() {
    account = null;
  }

  public boolean isConnected() {
    return account != null;
  }

  public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
    callbacks.remove(listener);
  }

  public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
    failedListeners.remove(listener);
  }

  /** The signed-in account; the games calls fail on a client that isn't connected. */
  public Account getAccount() {
    if (account == null)
      throw new IllegalStateException("GoogleApiClient is not connected yet.");
    return account;
  }

  public Context getContext() {
    return context;
  }
}
