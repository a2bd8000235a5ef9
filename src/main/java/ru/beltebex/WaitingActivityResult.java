/*
 * Holds a single listener that the main activity's onActivityResult asks about results other than
 * the account check. A true return marks the result as handled. Setting a new listener replaces
 * the old one, and null turns forwarding off.
 */
package ru.beltebex;

import android.content.Intent;

public class WaitingActivityResult {
  
  private static HandleActivityResultListener handler;
  
  public static boolean HandleActivityResult(int requestCode, int resultCode, Intent data)
  {
    return handler==null?false:handler.onActivityResult(requestCode, resultCode, data);
  }
  
  public static void SetActivityResultHandler(HandleActivityResultListener l)
  {
    handler=l;
  }


  public interface HandleActivityResultListener
  {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
  }
}
