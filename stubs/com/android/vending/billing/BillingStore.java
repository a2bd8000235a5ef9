// Stand-in for the Google Play store's billing service. It answers unpaid: nothing is owned and
// its buy screen finishes cancelled, unless a test's own call to addOwnedPurchase adds a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStore extends Service {
  static final int OK = 0;
  static final int USER_CANCELED = 1;
  static final int ITEM_ALREADY_OWNED = 7;
  static final int ITEM_NOT_OWNED = 8;

  /** Owned purchases by sku: purchase data and its signature. */
  private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

  public static void addOwnedPurchase(String sku, String data, String signature) {
    owned.put(sku, new String[] {data, signature});
  }

  public static void reset() {
    owned.clear();
  }

  private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
      // Every apiVersion and type gets OK here, unlike Google Play, which answers an error for a
      // version it does not support.
      return OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
      // Each detail carries only productId and type, while Google Play's details also hold fields
      // such as price and title.
      ArrayList<String> details = new ArrayList<String>();
      try {
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
          details.add(new JSONObject().put("productId", sku).put("type", type).toString());
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      Bundle result = response(OK);
      result.putStringArrayList("DETAILS_LIST", details);
      return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
      if (owned.containsKey(sku))
        return response(ITEM_ALREADY_OWNED);
      Intent intent = new Intent(BillingStore.this, BuyScreen.class).putExtra("sku", sku);
      Bundle result = response(OK);
      result.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingStore.this, 0, intent, 0));
      return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
      ArrayList<String> skus = new ArrayList<String>();
      ArrayList<String> data = new ArrayList<String>();
      ArrayList<String> signatures = new ArrayList<String>();
      // Both type and continuationToken are ignored, and every owned purchase comes back in one
      // page.
      for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
        skus.add(purchase.getKey());
        data.add(purchase.getValue()[0]);
        signatures.add(purchase.getValue()[1]);
      }
      Bundle result = response(OK);
      result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
      result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
      result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
      return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
      for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
        try {
          if (purchaseToken.equals(new JSONObject(purchase.getValue()[0]).optString("purchaseToken"))) {
            owned.remove(purchase.getKey());
            return OK;
          }
        } catch (JSONException e) {
          // Data that isn't JSON holds no token.
        }
      }
      return ITEM_NOT_OWNED;
    }
  };

  private static Bundle response(int code) {
    Bundle bundle = new Bundle();
    bundle.putInt("RESPONSE_CODE", code);
    return bundle;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /** The buy screen: nothing can be paid here, so it finishes cancelled. */
  public static class BuyScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
      finish();
    }
  }
}
