/*
 * Opens the GameCircleUserInterface activity as an overlay on top of the calling activity, handing
 * it the requested action code wrapped in a JSON string extra.
 */
package ru.beltebex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.amazon.ags.html5.overlay.GameCircleUserInterface;

import org.json.JSONObject;

public class AmazonHelper
{
  public static void ShowOverlay(Activity activity, String actionCode)
  {
    JSONObject bundleData = new JSONObject();

    // A failed put is ignored, so the overlay then receives an empty JSON object.
    try
    {
      bundleData.put("OVERLAY_ACTION_CODE", actionCode);
    }
    catch(Exception ex)
    {      
    }
    
    Intent proxyIntent = new Intent();
    proxyIntent.setComponent(new ComponentName(activity, GameCircleUserInterface.class.getName()));
    proxyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // A time-based action string makes each launch intent distinct from earlier ones.
    proxyIntent.setAction(Long.toString(System.currentTimeMillis()));
    proxyIntent.putExtra("OVERLAY_DATA_BUNDLE", bundleData.toString());
    activity.startActivity(proxyIntent);    
  }
}
