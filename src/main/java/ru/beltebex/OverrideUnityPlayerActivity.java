/*
 * Unity's main activity with two additions: each activity result is offered to
 * WaitingActivityResult before Unity sees it, and on creation it records its own class name in the
 * proxy's shared mainActivity field.
 */
package ru.beltebex;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class OverrideUnityPlayerActivity extends UnityPlayerActivity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(WaitingActivityResult.HandleActivityResult(requestCode, resultCode, data))
		{
			return;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
	    OverrideUnityPlayerProxyActivity.mainActivity = "ru.beltebex.OverrideUnityPlayerActivity";
	}
}
