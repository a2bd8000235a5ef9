package com.oblario.igp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives rebind broadcasts from the in-game purchase service and, when they
 * are meant for this game, starts the item-granting service. The broadcast can
 * arrive while the game is not running.
 */
public class PurchaseServiceReceiver extends BroadcastReceiver
{
	private static final String TAG = "PurchaseServiceReceiver";

	private boolean isBroadcastForThisGame(Intent intent)
	{
	  Bundle b = intent.getExtras();
		String partnerName = b.getString("com.oblario.igp.pn");
		String gameName = b.getString("com.oblario.igp.gn");

		boolean ok = "samplevexpartner".equalsIgnoreCase(partnerName) &&
				"sampleandroidgame".equalsIgnoreCase(gameName);

		if (!ok)
		{
			Log.d(TAG, "Ignoring rebind request, not for us [partner=" + partnerName +
					",game=" + gameName + "]");
		}

		return ok;
	}

	private boolean isBroadcastReconnectionRequest(Intent intent)
	{
    return "com.oblario.igp.REBIND".equals(intent.getAction());
  }

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "Received intent: " + intent.getAction());
		if (isBroadcastReconnectionRequest(intent) && isBroadcastForThisGame(intent))
		{
			PurchaseServiceClient.startService(context, intent.getStringExtra("com.oblario.igp.i"));
		}
	}
}
