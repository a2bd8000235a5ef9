/*
 * Launcher activity that requires a Google account before starting the game. If onCreate finds
 * none, it opens the system account chooser and checks again when that returns. Once an account
 * exists, StartGame merges saved preferences into the package-named store, forwards the launch
 * extras to the chosen game activity and finishes.
 */
package ru.beltebex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

import unnamed.u5104;

public class OverrideUnityPlayerProxyActivity extends Activity
{
    public static String mainActivity = "";

	static final int REQUEST_CODE_ACCOUNT = 9010;

    /**
     * Merges the listed preference files into the one named after the package, but only while that
     * file is still empty, so its existing data stays untouched. Only Integer, Float and String
     * values are copied; other types are skipped.
     */
    protected static void copyPlayerPrefs(Context context, String[] names)
    {
	    SharedPreferences finalPref = context.getSharedPreferences(context.getPackageName(), 0);

	    if(!finalPref.getAll().isEmpty())
	    {
		    return;
	    }

	    SharedPreferences.Editor editorToSave = finalPref.edit();

	    for(String name : names) {
		    Map<String, ?> src = context.getSharedPreferences(name, 0).getAll();
			    
		    if(!src.isEmpty()) {
			    for(Map.Entry<String, ?> entry : src.entrySet()) {
				    Object v = entry.getValue();

				    if(v.getClass() == Integer.class) {
					    editorToSave.putInt(entry.getKey(), (Integer)v);
					    continue;
				    }

				    if(v.getClass() == Float.class) {
					    editorToSave.putFloat(entry.getKey(), (Float)v);
					    continue;
				    }

				    if(v.getClass() == String.class) {
					    editorToSave.putString(entry.getKey(), (String)v);
				    }
			    }

			    editorToSave.commit();
		    }
	    }
    }
	
    /**
     * Returns true when at least one Google account exists; otherwise it launches the account
     * chooser and returns false, leaving the retry to onActivityResult.
     */
    boolean CheckAccounts()
    {
    	AccountManager acc = AccountManager.get(this);
		Account[] googleAccounts = acc.getAccountsByType("com.google");

		if(googleAccounts.length > 0)
			return true;
		
		Log.d("InspiredProxy", "No any accounts");
		
		Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null);
		startActivityForResult(intent, REQUEST_CODE_ACCOUNT); 
	  
    	return false;
    }

	void StartGame()
	{
		String[] mainActivities = new String[] {"ru.beltebex.OverrideUnityPlayerActivity", "ru.beltebex.OverrideUnityPlayerNativeActivity"};

        copyPlayerPrefs(this, mainActivities);

		try
		{
			// On GINGERBREAD and later the native activity is picked, otherwise the plain one.
			mainActivity = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? mainActivities[1] : mainActivities[0];

			Class<?> activityClass = Class.forName(mainActivity);
			Intent activityIntent = new Intent(this, activityClass);
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

			Bundle bundle = getIntent().getExtras();

			if(bundle != null)
				activityIntent.putExtras(bundle);

			startActivity(activityIntent);
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The proxy finishes whether or not the launch succeeded.
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_ACCOUNT)
		{
			if(CheckAccounts())
				StartGame();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		u5104.三(this);
		super.onCreate(savedInstanceState);
		
		if(CheckAccounts())
			StartGame();
	}
}
