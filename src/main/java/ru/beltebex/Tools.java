/*
 * Static helpers for the game: modal dialogs whose answer is polled, URL opening, the device ID
 * and memory queries. Each dialog method resets lastPressedSystemMessageButton to -1 on the
 * calling thread, then builds and shows the dialog on the UI thread; button handlers write their
 * code into that shared field. Callers poll GetLastPressedSystemMessageButton until the value
 * leaves -1. The codes are 1 for the positive button, 2 for the neutral button, and 0 for the
 * negative button, for cancel, or for OK in the single-button alert.
 */
package ru.beltebex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Tools
{
  /**
   * -1 means no answer yet. All dialogs share this field, so opening a new dialog throws away the
   * previous answer.
   */
  public static int lastPressedSystemMessageButton=-1;
  
  public static void ShowAlertDialog(final Activity context, final String title, final String message)
  {
      // The reset happens before the runnable is posted, so a poll right after this call sees -1
      // rather than an older answer.
      lastPressedSystemMessageButton=-1;
      context.runOnUiThread(new Runnable() {
          public void run() {
          AlertDialog.Builder builder=new AlertDialog.Builder(context);
          builder.setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("OK", new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              // OK reports 0 here. No cancel listener is set, so dismissing this alert without
              // pressing OK leaves the value at -1.
              lastPressedSystemMessageButton = 0;
            }
          });
          builder.create().show();
        }
      });
  }

  public static void ShowDialogYesNo(final Activity context, final String title, final String message, final String yes, final String no)
  {
    lastPressedSystemMessageButton=-1;
    context.runOnUiThread(new Runnable()
    {
      public void run()
      {
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(yes, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            lastPressedSystemMessageButton=1;
          }
        }).setNegativeButton(no, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            lastPressedSystemMessageButton=0;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling, for example with back, counts as the negative answer 0.
            lastPressedSystemMessageButton=0;
          }
        });
        builder.create().show();
      }
    });
  }

  public static void ShowDialogButtons3(final Activity context, final String title, final String message, final String button1,final String button2, final String button3, final String image)
  {
    lastPressedSystemMessageButton=-1;
    context.runOnUiThread(new Runnable()
    {
      public void run()
      {
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        int iconId=android.R.drawable.ic_dialog_alert;
        // The image names a drawable in the app package; getIdentifier returns 0 when there is no
        // such resource, and the dialog then shows no icon.
        if(image!=null&&!image.isEmpty())
          iconId=context.getResources().getIdentifier(image, "drawable", context.getPackageName());

        builder.setTitle(title).setMessage(message).setIcon(iconId).setPositiveButton(button1, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            lastPressedSystemMessageButton=1;
          }
        });
        // A null or empty button2 leaves out the neutral button, so the dialog can only produce 1
        // or 0.
        if(button2!=null&&button2.length()!=0)
        {
          builder.setNeutralButton(button2, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              lastPressedSystemMessageButton=2;
            }
          });
        }
        builder.setNegativeButton(button3, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            lastPressedSystemMessageButton=0;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            lastPressedSystemMessageButton=0;
          }
        });
        builder.create().show();
      }
    });
  }

  public static int GetLastPressedSystemMessageButton()
  {
    return lastPressedSystemMessageButton;
  }
  
  public static boolean openURL(String url)
  { 
    boolean opened = false;
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // parse the url
      Uri uri = Uri.parse(url);
      intent.setData(uri);

      // if relative then treat it as a local file
      if(uri.isRelative()) {
        // A relative URI has no scheme, so the string is treated as a file path. For "manual.pdf",
        // the extension "pdf" gives a MIME type, and the intent data becomes a file URI with that
        // type.
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // set the type for the intent so it knows what to look for
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = mime.getMimeTypeFromExtension(ext);
        // setDataAndType replaces the data set above with the file URI.
        intent.setDataAndType(Uri.fromFile(new File(url)),type);
       }

       UnityPlayer.currentActivity.startActivity(intent);
       opened = true;
     } catch (android.content.ActivityNotFoundException ex) {
     }
     
    // Stays false only when no activity can handle the intent; other exceptions propagate to the
    // caller.
    return opened;
  }

  public static String GetDeviceID(Activity ctx)
  {
    // Returns the platform's ANDROID_ID setting for this device.
    return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
  
  static public ActivityManager.MemoryInfo GetSystemMemoryInfo(Activity ctx)
  {
    ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
    // Null is returned when the activity service is unavailable, and callers must check for it.
    if(activityManager == null)
      return null;
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    return memoryInfo;
  }

  static public Debug.MemoryInfo GetProcessMemoryInfo(Activity ctx)
  {
    ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager==null) return null;
    Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
    // The array is built for a single PID, so index 0 is this process.
    if (memoryInfos.length==0) return null;
    return memoryInfos[0];
  }
  

  /**
   * Returns the raw first line of /proc/meminfo as text, not a number. It is an empty string when
   * reading fails, and null when the file has no lines.
   */
  public static String GetTotalMemory()
    {
        String firstLine="";
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            firstLine = reader.readLine();
            reader.close();

        } catch (IOException e)
        {
          firstLine="";
        }
        return firstLine;
    }
}
