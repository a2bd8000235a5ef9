/*
 * Tests how the game starts and runs: the launcher proxy with and without an account, the game
 * activity hosting the player view and forwarding lifecycle, focus, configuration, key and touch
 * events to it, stylus tracking with Samsung pen insert broadcasts, and the shared activity result
 * handler. startGame, last and setMeta are also used by the other test classes in the package.
 * Each test resets the host and sets the static stylus setup state to -1, so that value does not
 * carry over from an earlier test.
 */
package ru.beltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.samsung.spen.lib.input.SPenEventLibrary;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import ru.beltebex.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  Context app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    Host.setUp();
    OverrideUnityPlayerNativeActivity.stylus_setup_state = -1;
  }

  /**
   * Builds the game activity and runs it through create, start and resume; with the account
   * request on and no account, it stops at the account prompt and its player stays null.
   */
  static OverrideUnityPlayerNativeActivity startGame() {
    return Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup().get();
  }

  /**
   * Returns the newest event the player recorded; with no events the index is -1 and get throws.
   */
  static Object last(UnityPlayer player) {
    return player.events.get(player.events.size() - 1);
  }

  /**
   * Puts an int into the app's manifest metadata bundle in place, so code read afterwards sees it;
   * tests use 0 to turn requestAccount off, after which the game starts without asking.
   */
  static void setMeta(String name, int value) {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
        .applicationInfo.metaData.putInt(name, value);
  }

  @Test
  public void launcherWithAccountStartsGameWithExtrasAndCopiesPrefsOnce() {
    Host.addGoogleAccount("player@gmail.com");
    // Prefs are seeded in the file named after the game activity; launching copies each entry into
    // the file named after the package.
    app.getSharedPreferences("ru.beltebex.OverrideUnityPlayerNativeActivity", 0).edit()
        .putInt("level", 3).putFloat("volume", 0.5f).putString("name", "Ann").commit();
    // The launch intent carries an extra, which the proxy must pass on to the game.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("from", "push");

    Activity proxy = Robolectric.buildActivity(OverrideUnityPlayerProxyActivity.class, launch).setup().get();

    Intent next = shadowOf(proxy).getNextStartedActivity();
    assertEquals(OverrideUnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("push", next.getStringExtra("from"));
    assertTrue(proxy.isFinishing());
    SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
    assertEquals(3, prefs.getInt("level", 0));
    assertEquals(0.5f, prefs.getFloat("volume", 0), 0);
    assertEquals("Ann", prefs.getString("name", null));

    // Copying again after level changes to 9 leaves 3 in the target, so an earlier copy is not
    // overwritten.
    app.getSharedPreferences("ru.beltebex.OverrideUnityPlayerNativeActivity", 0).edit().putInt("level", 9).commit();
    OverrideUnityPlayerProxyActivity.copyPlayerPrefs(app, new String[] {"ru.beltebex.OverrideUnityPlayerNativeActivity"});
    assertEquals(3, prefs.getInt("level", 0));
  }

  @Test
  public void launcherWithoutAccountAsksForOneAndStartsGameOnItsResult() {
    // Without an account the proxy starts the chooser with 9010 and stays open; a canceled result
    // asks again, and an OK result once an account exists starts the game and finishes.
    ActivityController<OverrideUnityPlayerProxyActivity> proxy = Robolectric.buildActivity(OverrideUnityPlayerProxyActivity.class).setup();
    ShadowActivity.IntentForResult chooser = shadowOf(proxy.get()).getNextStartedActivityForResult();
    assertEquals(9010, chooser.requestCode);
    assertFalse(proxy.get().isFinishing());

    proxy.get().onActivityResult(9010, Activity.RESULT_CANCELED, null);
    assertEquals(9010, shadowOf(proxy.get()).getNextStartedActivityForResult().requestCode);

    Host.addGoogleAccount("player@gmail.com");
    proxy.get().onActivityResult(9010, Activity.RESULT_OK, null);
    assertEquals(OverrideUnityPlayerNativeActivity.class.getName(), shadowOf(proxy.get()).getNextStartedActivity().getComponent().getClassName());
    assertTrue(proxy.get().isFinishing());
  }

  @Test
  public void gameShowsPlayerAndForwardsLifecycleAndInput() {
    Host.addGoogleAccount("player@gmail.com");
    ActivityController<OverrideUnityPlayerNativeActivity> controller = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup();
    OverrideUnityPlayerNativeActivity game = controller.get();
    UnityPlayer player = game.mUnityPlayer;
    // The player view is placed in the content view, the game becomes the player's current
    // activity, isStarted is set and the window is fullscreen.
    assertSame(game.findViewById(android.R.id.content), player.getParent());
    assertSame(game, UnityPlayer.currentActivity);
    assertTrue(OverrideUnityPlayerNativeActivity.isStarted);
    assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

    // Pause, resume, focus and configuration changes reach the player and are visible in its
    // fields.
    controller.pause();
    assertTrue(player.paused);
    controller.resume();
    assertFalse(player.paused);
    controller.windowFocusChanged(true);
    assertTrue(player.focused);
    Configuration config = new Configuration(game.getResources().getConfiguration());
    config.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(config);
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, player.configuration.orientation);

    // Key and touch events reach the player as the same objects; a touchscreen touch leaves the
    // stylus action at -1.
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    game.dispatchKeyEvent(back);
    assertSame(back, last(player));
    MotionEvent finger = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
    finger.setSource(InputDevice.SOURCE_TOUCHSCREEN);
    game.dispatchTouchEvent(finger);
    assertSame(finger, last(player));
    assertEquals(-1, OverrideUnityPlayerNativeActivity.StylusAction());

    // A move from a stylus source sets the static stylus x, y and action from the event.
    MotionEvent pen = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0);
    pen.setSource(InputDevice.SOURCE_STYLUS);
    game.dispatchTouchEvent(pen);
    assertEquals(30, OverrideUnityPlayerNativeActivity.StylusX(), 0);
    assertEquals(40, OverrideUnityPlayerNativeActivity.StylusY(), 0);
    assertEquals(MotionEvent.ACTION_MOVE, OverrideUnityPlayerNativeActivity.StylusAction());

    // A handler registered with WaitingActivityResult receives the result with request code 1234
    // passed to the game activity.
    final int[] handled = new int[1];
    WaitingActivityResult.SetActivityResultHandler(new WaitingActivityResult.HandleActivityResultListener() {
      @Override
      public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        handled[0] = requestCode;
        return true;
      }
    });
    game.onActivityResult(1234, Activity.RESULT_OK, null);
    assertEquals(1234, handled[0]);

    // Destroying the activity makes the player quit.
    controller.destroy();
    assertTrue(player.quit);
  }

  @Test
  public void gameAsksForAccountOn9010AndStartsAfterItsResult() {
    // With the account request on in the manifest and no account, the game asks with 9010 and
    // creates no player; an OK result after an account is added creates it and marks the game
    // started.
    ActivityController<OverrideUnityPlayerNativeActivity> controller = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup();
    OverrideUnityPlayerNativeActivity game = controller.get();
    assertEquals(9010, shadowOf(game).getNextStartedActivityForResult().requestCode);
    assertNull(game.mUnityPlayer);

    Host.addGoogleAccount("player@gmail.com");
    game.onActivityResult(9010, Activity.RESULT_OK, new Intent());
    assertTrue(game.mUnityPlayer != null);
    assertTrue(OverrideUnityPlayerNativeActivity.isStarted);
  }

  @Test
  public void inputOrClosingGameWhileAccountIsAskedForDoesNotThrow() {
    // Key, touch and destroy while the player is still null must not throw, and isStarted stays
    // false.
    ActivityController<OverrideUnityPlayerNativeActivity> controller = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup();
    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    controller.destroy();
    assertFalse(OverrideUnityPlayerNativeActivity.isStarted);
  }

  @Test
  public void gameWithoutAccountCheckStartsAtOnce() {
    setMeta("ru.beltebex.OverrideUnityPlayerProxyActivity.requestAccount", 0);
    assertTrue(startGame().mUnityPlayer != null);
  }

  @Test
  public void samsungPenReportsSlotStateAndButtonAsMenuKey() {
    // With manufacturer samsung the game listens for pen insert broadcasts: extra false reports
    // the pen detached and true reports it attached.
    ShadowBuild.setManufacturer("samsung");
    Host.addGoogleAccount("player@gmail.com");
    OverrideUnityPlayerNativeActivity game = startGame();

    app.sendBroadcast(new Intent(SPenEventLibrary.ACTION_PEN_INSERT).putExtra(SPenEventLibrary.EXTRA_PEN_INSERT, false));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(OverrideUnityPlayerNativeActivity.StylusDetached());
    app.sendBroadcast(new Intent(SPenEventLibrary.ACTION_PEN_INSERT).putExtra(SPenEventLibrary.EXTRA_PEN_INSERT, true));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(OverrideUnityPlayerNativeActivity.StylusAttached());

    // A stylus tool with the primary button pressed makes the game send a KEYCODE_MENU down event
    // to the player just before the newest event, so it is read second from last.
    MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
    props[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
    MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
    MotionEvent press = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, props, coords, 0,
        MotionEvent.BUTTON_STYLUS_PRIMARY, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
    game.dispatchTouchEvent(press);
    KeyEvent key = (KeyEvent) game.mUnityPlayer.events.get(game.mUnityPlayer.events.size() - 2);
    assertEquals(KeyEvent.KEYCODE_MENU, key.getKeyCode());
    assertEquals(KeyEvent.ACTION_DOWN, key.getAction());
  }

  @Test
  public void plainUnityActivityHandsResultsToWaitingHandler() {
    final int[] handled = new int[1];
    WaitingActivityResult.SetActivityResultHandler(new WaitingActivityResult.HandleActivityResultListener() {
      @Override
      public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        handled[0] = resultCode;
        return true;
      }
    });
    // Creating the plain activity stores its class name as the proxy's main activity and makes it
    // current; its results go to the waiting handler, which here records result code 5.
    OverrideUnityPlayerActivity activity = Robolectric.buildActivity(OverrideUnityPlayerActivity.class).setup().get();
    assertEquals("ru.beltebex.OverrideUnityPlayerActivity", OverrideUnityPlayerProxyActivity.mainActivity);
    assertSame(activity, UnityPlayer.currentActivity);
    activity.onActivityResult(77, 5, null);
    assertEquals(5, handled[0]);
  }
}
