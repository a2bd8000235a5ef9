// The start: under Robolectric, a Google account on the device, the manifest's launcher started,
// and the game activity it asks for started in turn; each step printed. Left out of the test run.
package ru.beltebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.beltebex.host.Host;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    Context app = RuntimeEnvironment.getApplication();
    Host.setUp();
    Host.addGoogleAccount("player@gmail.com");
    System.out.println("device: Google account player@gmail.com added");
    // These prefs are named after the game activity; the print after the proxy runs lists the
    // package-named prefs, which shows whether the value was carried over.
    app.getSharedPreferences("ru.beltebex.OverrideUnityPlayerNativeActivity", 0).edit().putInt("level", 3).commit();
    System.out.println("device: player prefs of an earlier version: level=3");

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    System.out.println("launcher: " + launch.getComponent().getClassName());
    // setup() runs create, start and resume, so the proxy's account check and its launch of the
    // next activity have already happened here.
    Activity proxy = Robolectric.buildActivity(OverrideUnityPlayerProxyActivity.class, launch).setup().get();
    System.out.println("account check: " + (AccountsHelper.GetAccountName(proxy) != null ? "passed for " + AccountsHelper.GetAccountName(proxy) : "account chooser started"));
    System.out.println("prefs copied: " + app.getSharedPreferences(app.getPackageName(), 0).getAll());
    System.out.println("launcher finishing: " + proxy.isFinishing());

    // This is the intent the proxy started; if the proxy started nothing it is null, and the next
    // line fails.
    Intent next = shadowOf(proxy).getNextStartedActivity();
    System.out.println("started: " + next.getComponent().getClassName());
    // The game is built from the proxy's own intent, so it receives whatever extras the proxy put
    // on it.
    OverrideUnityPlayerNativeActivity game = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class, next).setup().get();
    Object content = game.findViewById(android.R.id.content);
    // The player counts as shown only when its direct parent is the android.R.id.content view.
    System.out.println("game activity: on screen " + game.mUnityPlayer.getClass().getName()
        + (game.mUnityPlayer.getParent() == content ? " as its content" : " (not shown)"));
    // currentActivity is static and is read after both activities have run; the printed class
    // shows which one it holds.
    System.out.println("UnityPlayer.currentActivity: " + UnityPlayer.currentActivity.getClass().getName());
  }
}
