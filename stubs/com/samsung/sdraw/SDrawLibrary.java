// Device stand-in for the Samsung S Pen SDK's model check: a Samsung device supports the pen.
package com.samsung.sdraw;

import android.os.Build;

public class SDrawLibrary {
  public static boolean isSupportedModel() {
    return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
  }
}
