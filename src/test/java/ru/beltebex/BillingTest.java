/*
 * Exercises the in-app purchase helper against the host's billing service: setup, item-detail
 * queries, listing owned purchases with signature checks, consuming, the purchase flow that
 * returns through the game activity's result callback, and how response codes are read. Each test
 * starts a fresh host with the account request turned off, so the game activity starts at once.
 * The helper is built with the public half of the test's own RSA key, and store purchases are
 * signed with the private half, so the helper's verification can accept or reject them.
 * Asynchronous calls are followed by polling the helper's query result string.
 */
package ru.beltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import ru.beltebex.host.Host;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
  /**
   * One RSA key pair is made when the class loads and shared by every test. Its public half goes
   * to the helper in setUp and its private half signs purchase data in sign, so both must come
   * from this one pair for verification to pass.
   */
  static final KeyPair keys = newKeys();
  OverrideUnityPlayerNativeActivity game;
  InAppPurchaseHelper helper;

  /**
   * Wraps the checked exception of key generation so the static field initializer can call this
   * method.
   */
  static KeyPair newKeys() {
    try {
      return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Signs the UTF-8 bytes of data with SHA1withRSA and Base64-encodes the result without line
   * breaks. PKCS#1 v1.5 RSA signing is deterministic, so two calls on the same string give equal
   * text, which lets a test compare a fresh call with a signature the helper returns.
   */
  static String sign(String data) throws Exception {
    Signature signer = Signature.getInstance("SHA1withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(data.getBytes("UTF-8"));
    return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
  }

  @Before
  public void setUp() {
    Host.setUp();
    // With metadata value 0 the game activity does not ask for an account, so startGame returns a
    // game whose player already exists.
    LaunchTest.setMeta("ru.beltebex.OverrideUnityPlayerProxyActivity.requestAccount", 0);
    game = LaunchTest.startGame();
    // The key is handed over as the Base64 form of the public key's standard encoding, the same
    // Base64 flags used for signatures.
    helper = new InAppPurchaseHelper(game, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
    helper.StartSetup();
    // Draining the main looper runs setup callbacks posted there, so GetSetupResult is settled
    // when each test begins.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Polls every 10 ms for at most 500 tries, about five seconds, while the query result is empty,
   * then returns it; after a timeout it returns the empty string and the caller's assert fails.
   */
  String await() throws InterruptedException {
    for (int i = 0; i < 500 && helper.GetQueryResult().isEmpty(); i++)
      Thread.sleep(10);
    return helper.GetQueryResult();
  }

  @Test
  public void setupAndItemDetails() throws Exception {
    assertEquals("OK", helper.GetSetupResult());
    // With no ids in the list the query fails at once with a fixed message, so it is read without
    // waiting.
    helper.ClearItemsList();
    helper.QueryItemsDetails();
    assertEquals("empty items list", helper.GetQueryResult());
    helper.AddItemToList("gold");
    helper.AddItemToList("gems");
    helper.QueryItemsDetails();
    assertEquals("OK", await());
    // The asserts expect details in the same order the ids were added: gold at 0, gems at 1.
    assertEquals(2, helper.GetNumberItemsDetails());
    assertTrue(helper.GetItemsDetails(0).contains("\"gold\""));
    assertTrue(helper.GetItemsDetails(1).contains("\"gems\""));
    // Disposing unbinds the service connection that setup made, and the application records
    // exactly one unbound connection.
    helper.dispose();
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
  }

  @Test
  public void setupWithoutBillingService() {
    // Removing the resolve info for the billing bind intent in the store package leaves nothing to
    // bind to, so setup reports unavailability synchronously, with no looper idle.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(
        new Intent(Host.BILLING_BIND), "com.android.vending");
    InAppPurchaseHelper none = new InAppPurchaseHelper(game, "");
    none.StartSetup();
    assertEquals("Billing service unavailable on device.", none.GetSetupResult());
  }

  @Test
  public void ownedPurchasesAreListedWhenSignedWithTheKey() throws Exception {
    helper.QueryPurchases();
    assertEquals("OK", await());
    assertEquals(0, helper.GetNumberPurchases());

    String data = "{\"productId\":\"gold\",\"purchaseToken\":\"t1\"}";
    // Two purchases are stored, but the second carries the signature of the first one's data, so
    // it fails verification and only gold is counted.
    BillingStore.addOwnedPurchase("gold", data, sign(data));
    BillingStore.addOwnedPurchase("gems", "{\"productId\":\"gems\"}", sign(data));
    helper.QueryPurchases();
    assertEquals("OK", await());
    assertEquals(1, helper.GetNumberPurchases());
    assertEquals(data, helper.GetPurchaseData(0));
    assertEquals(sign(data), helper.GetPurchaseSignature(0));
    assertEquals("gold", helper.GetPurchaseName(0));

    // The token t1 comes from the stored purchase data; the first consume succeeds, and the second
    // gets response 8 because the item is no longer owned.
    helper.ConsumeItem("gold", "t1");
    assertEquals("OK", await());
    helper.ConsumeItem("gold", "t1");
    assertEquals("Error consuming consuming sku gold. 8:Item not owned", await());
    // An empty token is rejected before any service call, so the message is read without await.
    helper.ConsumeItem("gold", "");
    assertEquals("Can't consume gold. No token.", helper.GetQueryResult());
  }

  @Test
  public void purchaseFlowThroughTheGameActivity() throws Exception {
    // Buying starts an intent sender with request code 10001; the test builds the buy screen from
    // the started intent and passes its result to the game activity, which hands it to the helper.
    helper.PurchaseItem(game, "gold", "payload");
    assertEquals(10001, shadowOf(game).getLastIntentSenderRequest().requestCode);
    Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    Activity screen = Robolectric.buildActivity(BillingStore.BuyScreen.class, buy).setup().get();
    game.onActivityResult(10001, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    // Left alone, the buy screen finishes with response 1, which the helper reports as a canceled
    // purchase.
    assertEquals("Purchase canceled - Response: 1:User Canceled", helper.GetQueryResult());

    String data = "{\"productId\":\"gold\"}";
    helper.PurchaseItem(game, "gold", "payload");
    // A successful result is simulated directly: response 0 plus the purchase data and its
    // matching signature.
    Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
        .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    game.onActivityResult(10001, Activity.RESULT_OK, paid);
    assertEquals("OK", helper.GetQueryResult());
    assertEquals(data, helper.GetPurchaseData(0));

    helper.PurchaseItem(game, "gold", "payload");
    // putExtra changes paid itself, replacing the signature with one over other text, so
    // verification fails even though the response is 0.
    game.onActivityResult(10001, Activity.RESULT_OK, paid.putExtra("INAPP_DATA_SIGNATURE", sign("other")));
    assertEquals("Purchase signature verification failed.", helper.GetQueryResult());

    // Once the store owns gold, buying fails at once with response 7, with no result round trip.
    BillingStore.addOwnedPurchase("gold", data, sign(data));
    helper.PurchaseItem(game, "gold", "payload");
    assertEquals("Unable to buy item 7:Item Already Owned", helper.GetQueryResult());
  }

  @Test
  public void responseCodeRules() {
    // Known codes map to "code:text"; 9 and -1, absent from the table, fall back to Unknown.
    assertEquals("8:Item not owned", InAppPurchaseHelper.getResponseDesc(8));
    assertEquals("9:Unknown", InAppPurchaseHelper.getResponseDesc(9));
    assertEquals("-1:Unknown", InAppPurchaseHelper.getResponseDesc(-1));
    Bundle bundle = new Bundle();
    // A bundle with no response code counts as 0, a Long is narrowed to int, and a String value
    // gives 9; the Intent variant follows the same rules.
    assertEquals(0, helper.GetResponseCodeFromBundle(bundle));
    bundle.putLong("RESPONSE_CODE", 7L);
    assertEquals(7, helper.GetResponseCodeFromBundle(bundle));
    bundle.putString("RESPONSE_CODE", "7");
    assertEquals(9, helper.GetResponseCodeFromBundle(bundle));
    assertEquals(9, helper.GetResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", "x")));
    assertEquals(5, helper.GetResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", 5L)));

    helper.PurchaseItem(game, "gold", "payload");
    // Each case below first starts a purchase so a 10001 result is expected, then sends a
    // different result: null data, response 1, response 6, response 0 with no purchase data, and
    // finally an activity result code of 5.
    game.onActivityResult(10001, Activity.RESULT_OK, null);
    assertEquals("Null data in IAB result", helper.GetQueryResult());
    helper.PurchaseItem(game, "gold", "payload");
    game.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1));
    assertEquals("CANCEL", helper.GetQueryResult());
    helper.PurchaseItem(game, "gold", "payload");
    game.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
    assertEquals("Problem purchashing item.6:Error", helper.GetQueryResult());
    helper.PurchaseItem(game, "gold", "payload");
    game.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
    assertEquals("IAB returned null purchaseData or signature", helper.GetQueryResult());
    helper.PurchaseItem(game, "gold", "payload");
    // The message shows response 6 taken from the intent, not the activity result code 5.
    game.onActivityResult(10001, 5, new Intent().putExtra("RESPONSE_CODE", 6));
    assertEquals("Purchase failed. Result code: 6:Error", helper.GetQueryResult());
  }
}
