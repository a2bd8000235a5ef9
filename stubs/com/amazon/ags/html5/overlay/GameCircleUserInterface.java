// Stand-in for Amazon GameCircle's overlay activity: it takes the overlay data that the intent
// carries and shows nothing more.
package com.amazon.ags.html5.overlay;

import android.app.Activity;
import android.os.Bundle;

public class GameCircleUserInterface extends Activity {
  public String overlayData;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overlayData = getIntent().getStringExtra("OVERLAY_DATA_BUNDLE");
  }
}
