package ru.beltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.oblario.igp.InGamePurchaseService;
import com.oblario.igp.PurchaseServiceClient;
import com.oblario.igp.RedemptionRequestVerifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ru.beltebex.host.Host;
import ru.beltebex.oblaRioIGP.Helper;

@RunWith(RobolectricTestRunner.class)
public class PartnerPurchaseTest {
  OverrideUnityPlayerNativeActivity game;

  @Before
  public void setUp() {
    Host.setUp();
    // Helper keeps these in static fields, so they are reset before each test rather than carried
    // over from the previous one.
    ReflectionHelpers.setStaticField(Helper.class, "client", null);
    ReflectionHelpers.<List<?>>getStaticField(Helper.class, "receivedGrantMessages").clear();
    LaunchTest.setMeta("ru.beltebex.OverrideUnityPlayerProxyActivity.requestAccount", 0);
    game = LaunchTest.startGame();
  }

  /**
   * Runs every task queued on the main looper, where the service's replies are handled; without it
   * the asserts would still see the state from before the reply.
   */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void purchaseUnpaidInvalidAndGranted() {
    // Purchase returns at once with the request in flight; an item not yet marked paid then ends
    // with result 1, and an empty item name ends with 2.
    assertTrue(Helper.Purchase(game, "sword", "code"));
    assertTrue(Helper.IsProcessing());
    idle();
    assertEquals(1, Helper.GetLastPurchaseResult());
    assertFalse(Helper.IsProcessing());

    Helper.Purchase(game, "", "code");
    idle();
    assertEquals(2, Helper.GetLastPurchaseResult());

    InGamePurchaseService.markPaid("sword");
    InGamePurchaseService.markPaid("shield");
    // Both grants queue up: GetItemData shows sword first, and ConfirmPurshase moves on to shield,
    // so answers gets GRANTED at index 0 and FAILED at index 1.
    Helper.Purchase(game, "sword", "code");
    idle();
    Helper.Purchase(game, "shield", "code");
    idle();
    assertEquals(0, Helper.GetLastPurchaseResult());
    assertTrue(Helper.GetItemData().contains("\"sword\""));
    Helper.ConfirmPurshase();
    assertTrue(Helper.GetItemData().contains("\"shield\""));
    Helper.DeclinePurshase("no room");
    idle();
    assertNull(Helper.GetItemData());
    assertEquals(InGamePurchaseService.GRANTED, InGamePurchaseService.answers.get(0).what);
    assertEquals(InGamePurchaseService.FAILED, InGamePurchaseService.answers.get(1).what);
    assertEquals("no room", InGamePurchaseService.answers.get(1).getData().getString("com.oblario.igp.error_text"));
    assertFalse(Helper.IsProcessing());

    // Finish is called before idle, while the request is still in flight, and it still leaves
    // Helper not processing.
    Helper.Purchase(game, "shield", "code");
    Helper.Finish();
    assertFalse(Helper.IsProcessing());
  }

  @Test
  public void rebindBroadcastGrantsPendingItem() {
    InGamePurchaseService.markPaid("sword");
    // A rebind naming a partner other than samplevexpartner starts no service; only the matching
    // one does.
    InGamePurchaseService.sendRebind(game, "other", "sampleandroidgame", "sword");
    idle();
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

    InGamePurchaseService.sendRebind(game, "samplevexpartner", "sampleandroidgame", "sword");
    idle();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // Robolectric records the started intent but does not run the service, so the test builds
    // PurchaseServiceClient from that intent and starts it itself.
    Robolectric.buildService(PurchaseServiceClient.class, started).create().startCommand(0, 1);
    idle();
    assertTrue(Helper.GetItemData().contains("\"sword\""));
    Helper.ConfirmPurshase();
    idle();
    assertEquals(InGamePurchaseService.GRANTED, InGamePurchaseService.answers.get(0).what);
  }

  @Test
  public void grantWithAnotherNonceIsAnsweredWithError() {
    // The array lets the anonymous handler pass its message out, and Message.obtain(m) copies it
    // because the looper recycles the original after handleMessage.
    final Message[] answer = new Message[1];
    android.os.Messenger partner = new android.os.Messenger(new android.os.Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message m) {
        answer[0] = Message.obtain(m);
      }
    });
    Helper.Purchase(game, "sword", "code");
    idle();
    // The client's reply handler gets a grant whose Nonce isn't its own.
    Message grant = Message.obtain(null, 2);
    grant.getData().putString("com.oblario.igp.item_data", "{\"Item\":\"sword\",\"Nonce\":1}");
    grant.replyTo = partner;
    // Helper's client is reached by reflection so that the grant can be sent straight to its
    // messenger, as the partner service would send it.
    android.os.Messenger client = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Helper.class, "client"), "_handlerMessenger");
    try {
      client.send(grant);
    } catch (android.os.RemoteException e) {
      throw new AssertionError(e);
    }
    idle();
    // The client answers on the grant's replyTo with what 6 and offers no item.
    assertEquals(6, answer[0].what);
    assertNull(Helper.GetItemData());
  }

  @Test
  public void redemptionVerifier() {
    // The verifier built with 42 accepts only JSON whose Nonce is 42; a different nonce, a missing
    // field and text that is not JSON all fail, and so do a null signature and an arbitrary one.
    RedemptionRequestVerifier verifier = new RedemptionRequestVerifier(42);
    assertTrue(verifier.verifyNonce("{\"Nonce\":42}"));
    assertFalse(verifier.verifyNonce("{\"Nonce\":43}"));
    assertFalse(verifier.verifyNonce("{\"Item\":\"sword\"}"));
    assertFalse(verifier.verifyNonce("not json"));
    assertFalse(verifier.verifySignature("{\"Nonce\":42}", null));
    assertFalse(verifier.verifySignature("{\"Nonce\":42}", "AAAA"));
  }
}
