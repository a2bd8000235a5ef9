// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): a plain view that
// keeps the state that the activities forward to it. It renders nothing.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
  public static Activity currentActivity;

  private final Bundle settings = new Bundle();
  public boolean paused;
  public boolean focused;
  public boolean quit;
  public Configuration configuration;
  /** The events injected so far, the last one last. */
  public final List<InputEvent> events = new ArrayList<InputEvent>();

  public UnityPlayer(Context context) {
    super(context);
    if (context instanceof Activity)
      currentActivity = (Activity) context;
  }

  public Bundle getSettings() {
    return settings;
  }

  public void quit() {
    quit = true;
  }

  public void pause() {
    paused = true;
  }

  public void resume() {
    paused = false;
  }

  public void configurationChanged(Configuration newConfig) {
    configuration = newConfig;
  }

  public void windowFocusChanged(boolean hasFocus) {
    focused = hasFocus;
  }

  public boolean injectEvent(InputEvent event) {
    events.add(event);
    return true;
  }
}
