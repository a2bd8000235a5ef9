/*
 * Covers the smaller helpers the game calls: account lookup and selection, manifest metadata
 * reads, the Amazon overlay launch, system dialogs that share one last-pressed-button value, URL
 * opening, device facts, the in-app web page and the browser redirect activity. Each test starts a
 * fresh host with one Google account and a started game activity. Dialogs and their clicks go
 * through the main looper, so tests idle it before reading results. Metadata is changed in place
 * through the package manager shadow and read back by the helpers.
 */
package ru.beltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.amazon.ags.html5.overlay.GameCircleUserInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.beltebex.host.Host;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
  OverrideUnityPlayerNativeActivity game;

  @Before
  public void setUp() {
    Host.setUp();
    Host.addGoogleAccount("ann@gmail.com");
    game = LaunchTest.startGame();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void accounts() {
    assertEquals("ann@gmail.com", AccountsHelper.GetAccountName(game));
    // With an account of the configured type present, CheckAccounts returns null.
    assertNull(AccountsHelper.CheckAccounts(game));
    // The later putString replaces the int under the same key; with account type com.other and no
    // such account, GetAccountName is null and CheckAccounts returns a value.
    LaunchTest.setMeta("ru.beltebex.OverrideUnityPlayerProxyActivity.accountType", 0);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData
        .putString("ru.beltebex.OverrideUnityPlayerProxyActivity.accountType", "com.other");
    assertNull(AccountsHelper.GetAccountName(game));
    assertTrue(AccountsHelper.CheckAccounts(game) != null);
    // Turning the account request off makes CheckAccounts return null even though no account
    // matches.
    LaunchTest.setMeta("ru.beltebex.OverrideUnityPlayerProxyActivity.requestAccount", 0);
    assertNull(AccountsHelper.CheckAccounts(game));

    // SelectAccount starts the chooser with request code 9011 and keeps processSelectAccount true
    // until the result arrives; an OK result stores the returned name and type.
    AccountsHelper.SelectAccount(game, "com.google");
    assertTrue(AccountsHelper.processSelectAccount);
    assertEquals(9011, shadowOf(game).getNextStartedActivityForResult().requestCode);
    game.onActivityResult(9011, Activity.RESULT_OK, new Intent()
        .putExtra(AccountManager.KEY_ACCOUNT_NAME, "bob@gmail.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
    assertFalse(AccountsHelper.processSelectAccount);
    assertEquals("bob@gmail.com", AccountsHelper.selectedAccountName);
    assertEquals("com.google", AccountsHelper.selectedAccountType);
    AccountsHelper.SelectAccount(game, "com.google");
    // A canceled choice resets the stored name and type to empty strings.
    game.onActivityResult(9011, Activity.RESULT_CANCELED, null);
    assertEquals("", AccountsHelper.selectedAccountName);
    assertEquals("", AccountsHelper.selectedAccountType);
  }

  @Test
  public void manifestSettings() {
    // The test manifest sets requestAccount true and accountType com.google; missing keys return
    // the default passed in.
    assertTrue(MetaDataHelper.GetBoolMeta(game, "ru.beltebex.OverrideUnityPlayerProxyActivity.requestAccount", false));
    assertFalse(MetaDataHelper.GetBoolMeta(game, "missing", false));
    assertEquals("com.google", MetaDataHelper.GetStringMeta(game, "ru.beltebex.OverrideUnityPlayerProxyActivity.accountType", "x"));
    assertEquals("x", MetaDataHelper.GetStringMeta(game, "missing", "x"));
  }

  @Test
  public void amazonOverlay() {
    // The overlay is started as an activity whose JSON data carries the requested action code.
    AmazonHelper.ShowOverlay(game, "SHOW_ACHIEVEMENTS");
    Intent started = shadowOf(game).getNextStartedActivity();
    GameCircleUserInterface overlay = Robolectric.buildActivity(GameCircleUserInterface.class, started).setup().get();
    assertTrue(overlay.overlayData.contains("\"OVERLAY_ACTION_CODE\":\"SHOW_ACHIEVEMENTS\""));
  }

  /**
   * Idles so a dialog posted to the main looper is shown, then returns the most recent one.
   */
  AlertDialog dialog() {
    idle();
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  @Test
  public void dialogs() {
    Tools.ShowAlertDialog(game, "Title", "Message");
    // Right after the call, before the posted dialog appears, the value reads -1.
    assertEquals(-1, Tools.GetLastPressedSystemMessageButton());
    AlertDialog alert = dialog();
    assertEquals("Title", shadowOf(alert).getTitle());
    assertEquals("Message", shadowOf(alert).getMessage());
    // The asserts below give these values: the one-button alert's OK is 0, Yes is 1, cancel is 0,
    // the middle of three buttons is 2, and the negative button is 0.
    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(0, Tools.GetLastPressedSystemMessageButton());

    Tools.ShowDialogYesNo(game, "T", "M", "Yes", "No");
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(1, Tools.GetLastPressedSystemMessageButton());
    Tools.ShowDialogYesNo(game, "T", "M", "Yes", "No");
    dialog().cancel();
    idle();
    assertEquals(0, Tools.GetLastPressedSystemMessageButton());

    Tools.ShowDialogButtons3(game, "T", "M", "One", "Two", "Three", null);
    AlertDialog three = dialog();
    assertEquals("Two", three.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
    three.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    idle();
    assertEquals(2, Tools.GetLastPressedSystemMessageButton());
    // An empty middle label hides the neutral button.
    Tools.ShowDialogButtons3(game, "T", "M", "One", "", "Three", "");
    AlertDialog two = dialog();
    assertEquals(android.view.View.GONE, two.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    two.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals(0, Tools.GetLastPressedSystemMessageButton());
  }

  @Test
  public void openUrl() {
    // A URL with a scheme opens as ACTION_VIEW on that string; a relative path opens as a file
    // URI, here with type application/pdf.
    assertTrue(Tools.openURL("https://example.com/page"));
    Intent web = shadowOf(game).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals("https://example.com/page", web.getDataString());
    assertTrue(Tools.openURL("docs/manual.pdf"));
    Intent file = shadowOf(game).getNextStartedActivity();
    assertEquals(Uri.fromFile(new java.io.File("docs/manual.pdf")), file.getData());
    assertEquals("application/pdf", file.getType());

    // With activity checking on, no activity handles the intent, so openURL returns false.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertFalse(Tools.openURL("https://example.com/page"));
  }

  @Test
  public void deviceFacts() {
    // The device id is the secure ANDROID_ID setting.
    Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
    assertEquals("abc123", Tools.GetDeviceID(game));
    assertTrue(Tools.GetSystemMemoryInfo(game) != null);
    assertTrue(Tools.GetProcessMemoryInfo(game) != null);
    assertTrue(Tools.GetTotalMemory().startsWith("MemTotal:"));
  }

  @Test
  public void webPageClosesOnRedirectPrefixOrBack() {
    // Open starts the page from the game with a URL and a redirect prefix, and IsActive stays true
    // until the page is destroyed.
    WebViewActivity.Open("https://example.com/login", "ru.beltebex://done");
    assertTrue(WebViewActivity.IsActive());
    Intent started = shadowOf(game).getNextStartedActivity();
    ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, started).setup();
    // The web view sits two frame layouts below the content view.
    WebView view = (WebView) ((FrameLayout) ((FrameLayout) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    assertEquals("https://example.com/login", shadowOf(view).getLastLoadedUrl());
    // Ordinary URLs load in the view; a URL starting with the prefix is intercepted, finishes the
    // page and is remembered with its query.
    assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/next"));
    assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "ru.beltebex://done?code=1"));
    assertTrue(controller.get().isFinishing());
    controller.destroy();
    assertFalse(WebViewActivity.IsActive());
    assertEquals("ru.beltebex://done?code=1", WebViewActivity.GetLastOpendURL());

    WebViewActivity.Open("https://example.com/login", "ru.beltebex://done");
    ActivityController<WebViewActivity> back = Robolectric.buildActivity(WebViewActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    // Back also finishes the page.
    back.get().onBackPressed();
    assertTrue(back.get().isFinishing());
  }

  @Test
  public void browserRedirectBringsGameBack() {
    // A redirect into the app's scheme opens an activity that records the URI, reopens the game
    // activity and finishes.
    Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("ru.beltebex://auth?token=1"));
    Activity request = Robolectric.buildActivity(UnityPluginBrowserRequest.class, redirect).setup().get();
    assertEquals(OverrideUnityPlayerNativeActivity.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
    assertTrue(request.isFinishing());
    assertEquals("ru.beltebex://auth?token=1", org.robolectric.util.ReflectionHelpers.getStaticField(UnityPluginBrowserRequest.class, "lastBrowserURI"));

    // If the game has not started, the redirect activity finishes without starting anything.
    OverrideUnityPlayerNativeActivity.isStarted = false;
    Activity early = Robolectric.buildActivity(UnityPluginBrowserRequest.class, redirect).setup().get();
    assertNull(shadowOf(early).getNextStartedActivity());
    assertTrue(early.isFinishing());
  }
}
