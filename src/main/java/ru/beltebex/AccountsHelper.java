/*
 * Finds device accounts of a type read from the app's meta-data, with "com.google" passed as the
 * fallback, and opens the system account chooser when an account is needed. CheckAccounts hands
 * back a chooser intent, or null, for the caller to start. SelectAccount starts the chooser itself
 * with request code 9011 and registers a one-shot result listener. That listener stores the chosen
 * name and type in the static fields through SetupAccount, while processSelectAccount stays true
 * until the result arrives.
 */
package ru.beltebex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AccountsHelper {
  public static String selectedAccountName = "";
  public static String selectedAccountType = "";
  public static boolean processSelectAccount = false;
  public static String GetAccountName(Context context) {
    Account[] accounts = GetAccounts(context);
    // No account of the configured type gives null; otherwise the first account AccountManager
    // returns is used.
    if (accounts.length < 1) {
      return null;
    }

    return accounts[0].name;
  }

  static Account[] GetAccounts(Context context) {
    String accountType = GetAccountType(context);
    Log.d("InspiredProxy", "Account type is: " + accountType);
    return AccountManager.get(context).getAccountsByType(accountType);
  }

  public static Intent CheckAccounts(Context context) {
    Intent intent = null;
    if (!NeedCheckAccounts(context)) {
      Log.d("InspiredProxy", "Do not need check accounts");
    } else {
      // intent stays null when checking is disabled or when at least one account exists, so null
      // means there is nothing to show.
      if (GetAccounts(context).length <= 0) {
        String accountType = GetAccountType(context);
        Log.d("InspiredProxy", "No any accounts by type: " + accountType);
        // The chooser lists only the configured type, and alwaysPromptForAccount is false.
        intent = AccountManager.newChooseAccountIntent(null, null, new String[]{accountType}, false, null, null, null, null);
      }
    }
    return intent;
  }

  static boolean NeedCheckAccounts(Context context) {
    return MetaDataHelper.GetBoolMeta(context, "ru.beltebex.OverrideUnityPlayerProxyActivity.requestAccount", true);
  }

  static String GetAccountType(Context context) {
    return MetaDataHelper.GetStringMeta(context, "ru.beltebex.OverrideUnityPlayerProxyActivity.accountType", "com.google");
  }

  public static void SetupAccount(int resultCode, Intent data) {
    // Any result other than RESULT_OK, or an exception while reading data (for example a null
    // intent), falls through and resets both fields to empty strings.
    if (resultCode == Activity.RESULT_OK) {
      try {
        selectedAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        selectedAccountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
        return;
      } catch (Exception e) {
      }
    }

    selectedAccountName = "";
    selectedAccountType = "";
  }
  
  public static void SelectAccount(Activity activity, String accountType) {
    WaitingActivityResult.SetActivityResultHandler(new WaitingActivityResult.HandleActivityResultListener() {
      @Override
      public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // Results with other request codes return false, so they are left for other handlers.
        if (requestCode == 9011) {
          // The handler is cleared before the result is processed, so this listener reacts to one
          // result only.
          WaitingActivityResult.SetActivityResultHandler(null);
          SetupAccount(resultCode, data);
          processSelectAccount = false;
          handled = true;
        }
        return handled;
      }
    });

    // Set before the chooser starts and cleared in the listener, so callers can poll it to wait
    // for the selection.
    processSelectAccount = true;
    Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{accountType}, false, null, null, null, null);
    activity.startActivityForResult(intent, 9011);
  }
}
