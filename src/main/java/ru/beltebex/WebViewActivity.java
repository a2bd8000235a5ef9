/*
 * Shows a full-screen WebView launched through the static Open method, which stores the URL and a
 * redirect prefix in static fields that onCreate reads. When a navigation URL starts with the
 * prefix, the URL is recorded in lastOpenedURL and the activity finishes. Callers poll IsActive,
 * which turns false in onDestroy, and GetLastOpendURL. onPageStarted records every started page,
 * so after a back press lastOpenedURL holds the last page that loaded rather than null.
 */
package ru.beltebex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity
{
  public static String url = null;
  public static String finishOnRedirect = null;
  static public void Open(String url, String finishOnRedirect)
  {
    WebViewActivity.url=url;
    WebViewActivity.finishOnRedirect=finishOnRedirect;
    // Resetting before the launch means a poller never sees the previous session's URL or an
    // inactive state while the new activity is starting.
    lastOpenedURL=null;
    isActive=true;
    Intent intent=new Intent(UnityPlayer.currentActivity, WebViewActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    UnityPlayer.currentActivity.startActivity(intent);
  }

  public static String lastOpenedURL = null;
  static public String GetLastOpendURL()
  {
    return lastOpenedURL;
  }

  public static boolean isActive = true;
  static public boolean IsActive()
  {
    return isActive;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    WebView wv=new WebView(this);
    wv.setVisibility(View.GONE);
    wv.setFocusable(true);
    wv.setFocusableInTouchMode(true);

    FrameLayout layout=new FrameLayout(this);
    setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    layout.setFocusable(true);
    layout.setFocusableInTouchMode(true);

    FrameLayout.LayoutParams fl=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
    layout.addView(wv, fl);
    
    wv.setWebChromeClient(new WebChromeClient());
    wv.setWebViewClient(new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        if((url!=null)&&(finishOnRedirect!=null)&&(finishOnRedirect.length()>0)&&url.startsWith(finishOnRedirect))
        {
          lastOpenedURL=url;
          WebViewActivity.this.finish();
          // Returning true stops the WebView from loading the matched URL.
          return true;
        }
        return false;
      }
      
      @Override
      public void onPageStarted (WebView view, String url, Bitmap favicon)
      {
        // The initial loadUrl does not pass through shouldOverrideUrlLoading, so the same prefix
        // check is repeated on every page start.
        lastOpenedURL=url;
        if((lastOpenedURL!=null)&&(WebViewActivity.finishOnRedirect!=null)&&(WebViewActivity.finishOnRedirect.length()>0)&&lastOpenedURL.startsWith(WebViewActivity.finishOnRedirect))
          WebViewActivity.this.finish();
      }
    });

    WebSettings webSettings = wv.getSettings();
    webSettings.setSupportZoom(false);
    webSettings.setJavaScriptEnabled(true);

    wv.loadUrl(url);
    wv.setVisibility(View.VISIBLE);

    layout.requestFocus();
    wv.requestFocus();
  }

  @Override
  public void onBackPressed()
  {
    // finish is called directly before the default handling, so back always closes the activity
    // instead of navigating back through WebView history.
    finish();
    super.onBackPressed();
  }

  @Override
  protected void onDestroy()
  {
    // Lets pollers of IsActive know that the web view is gone.
    isActive=false;
    super.onDestroy();
  }
}
