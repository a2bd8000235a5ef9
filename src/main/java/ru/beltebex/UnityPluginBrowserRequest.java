/*
 * Catches browser redirects. Each incoming intent, whether it starts the activity or reuses it,
 * has its data URI stored in a static field. The activity then brings the game activity forward if
 * it has started, and always finishes itself.
 */
package ru.beltebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives browser redirects and returns to the main activity.
 *
 */
public class UnityPluginBrowserRequest extends Activity
{
  private static String lastBrowserURI = "";
 
  @Override
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    lastBrowserURI = getIntent().getDataString();
    SwitchMainActivity();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    lastBrowserURI = intent.getDataString();
    SwitchMainActivity();
  }

	private void SwitchMainActivity()
	{
	  // The game activity is relaunched only once it has started; otherwise this activity just
	  // closes.
	  if(OverrideUnityPlayerNativeActivity.isStarted)
	  {
	    Intent intent=new Intent(this, OverrideUnityPlayerNativeActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    startActivity(intent);   
	  }
	  finish();
	}
}
