/*
 * Hosts the Unity player inside a NativeActivity and starts it only after an account check passes,
 * either at creation or when the account activity returns its result. Until StartGame runs,
 * mUnityPlayer is null, and each lifecycle, key and touch callback falls back to the activity's
 * own handling. Single-pointer touches from a mouse, a stylus or one source given by raw number
 * are relabeled as touchscreen input, and their position and action are kept in static fields that
 * the static Stylus getters return. On supported devices a vendor pen library updates the stylus
 * attach state and turns the pen button into menu key presses. Activity results other than the
 * account request go to WaitingActivityResult's handler.
 */
package ru.beltebex;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class OverrideUnityPlayerNativeActivity extends NativeActivity {
	protected UnityPlayer mUnityPlayer;
  /**
   * Set once StartGame has run; UnityPluginBrowserRequest reads it to decide whether to bring this
   * activity back to the front.
   */
  public static boolean isStarted=false;
  /**
   * -1 when the last dispatched touch was not a single-pointer stylus, mouse or matching-source
   * event; otherwise it holds that event's masked action.
   */
  public static int stylus_action=-1;
  public static float stylus_x;
  public static float stylus_y;
  /**
   * Lets onActivityResult tell the account setup result apart from results forwarded to
   * WaitingActivityResult.
   */
  static final int REQUEST_CODE_ACCOUNT = 9010;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
  	// Window features must be requested before any content is set, so this call comes before
  	// super.onCreate.
  	requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    // When accounts need setting up, CheckAccounts launches the account activity and returns
    // false, and the game starts later from onActivityResult instead.
    if(CheckAccounts())
      StartGame();
	}

  void StartGame() {
    isStarted=true;
    // Passing null releases the window surface that NativeActivity took for native drawing, so the
    // UnityPlayer view can render into the window.
    getWindow().takeSurface(null);
    setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
    getWindow().setFormat(PixelFormat.RGBX_8888);

    mUnityPlayer = new UnityPlayer(this);
    // The setting defaults to true when absent, so the window goes fullscreen unless the player
    // settings turn this off.
    if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
  	  getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
  	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    setContentView(mUnityPlayer);
    // The player view needs focus so that key events reach it.
    mUnityPlayer.requestFocus();
    
 		// The pen hookup runs unless the manifest flag disables it, with true passed as the
 		// default.
 		if(MetaDataHelper.GetBoolMeta(this, "ru.beltebex.OverrideUnityPlayerProxyActivity.useSPen", true))
      InitSPen();
  }
  
  @Override
  protected void onDestroy() {
      // Runs even when the account check never started the game, so mUnityPlayer can still be null
      // here, as in the guarded callbacks below.
      if(mUnityPlayer!=null)
        mUnityPlayer.quit();
      super.onDestroy();
  }

  @Override
  protected void onPause() {
      super.onPause();
      if(mUnityPlayer!=null)
        mUnityPlayer.pause();
  }

  @Override
  protected void onResume() {
      super.onResume();
      if(mUnityPlayer!=null)
        mUnityPlayer.resume();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if(mUnityPlayer!=null)
        mUnityPlayer.configurationChanged(newConfig);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if(mUnityPlayer!=null)
        mUnityPlayer.windowFocusChanged(hasFocus);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
      // ACTION_MULTIPLE events carry repeated keys or character strings and go straight to the
      // player; other key events take normal dispatch, which ends in onKeyDown or onKeyUp.
      if (event.getAction() == KeyEvent.ACTION_MULTIPLE && mUnityPlayer!=null)
          return mUnityPlayer.injectEvent(event);
      return super.dispatchKeyEvent(event);
  }

  /**
   * Until StartGame has run, mUnityPlayer is null and these handlers leave the event to the
   * activity.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
      if(mUnityPlayer==null)
        return super.onKeyUp(keyCode, event);
      return mUnityPlayer.injectEvent(event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
      if(mUnityPlayer==null)
        return super.onKeyDown(keyCode, event);
      return mUnityPlayer.injectEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
      if(mUnityPlayer==null)
        return super.onTouchEvent(event);
      return mUnityPlayer.injectEvent(event);
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
      if(mUnityPlayer==null)
        return super.onGenericMotionEvent(event);
      return mUnityPlayer.injectEvent(event);
  }


  /**
   * Stays null unless the device passes the supported-model check in InitSPen.
   */
  com.samsung.spen.lib.input.SPenEventLibrary    mSPenEventLibrary;
   
  void InitSPen()
  {
    if(com.samsung.sdraw.SDrawLibrary.isSupportedModel())
    {
      mSPenEventLibrary = new com.samsung.spen.lib.input.SPenEventLibrary();
      mSPenEventLibrary.registerSPenDetachmentListener(this, new com.samsung.spensdk.applistener.SPenDetachmentListener()
      {
        @Override
        public void onSPenDetached(boolean currentStatus) {
          // A true status gives state 1, which StylusDetached reports; false gives state 0, which
          // StylusAttached reports.
          if(currentStatus) stylus_setup_state=1;
          else stylus_setup_state=0;
        }
      });
  
      mSPenEventLibrary.setSPenTouchListener(getWindow().getDecorView().getRootView(), new com.samsung.spensdk.applistener.SPenTouchListener()
      {
        @Override
        public boolean onTouchFinger(View v, MotionEvent event) {
          // Returning false leaves finger, pen and eraser touches to normal dispatch, so they
          // still reach dispatchTouchEvent.
          return false;
        }
  
        @Override
        public boolean onTouchPen(View v, MotionEvent event) {
          return false;
        }
  
        @Override
        public boolean onTouchPenEraser(View v, MotionEvent event) {
          return false;
        }
  
        @Override
        public void onTouchButtonDown(View v, MotionEvent event) {
          // Pen button down and up become menu key down and up. They go through dispatchKeyEvent,
          // which routes them to onKeyDown and onKeyUp and so to the player.
          sendKeyDownEvent(KeyEvent.KEYCODE_MENU);
        }
  
        @Override
        public void onTouchButtonUp(View v, MotionEvent event) {
          sendKeyUpEvent(KeyEvent.KEYCODE_MENU);
        }
      });
    }
  }
  
  private void sendKeyDownEvent(int keyCode)
  {
    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
  }
  private void sendKeyUpEvent(int keyCode)
  {
    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

	/**
	 * Stays -1 until the detachment listener first fires, so StylusAttached and StylusDetached
	 * both return false until then.
	 */
	public static int stylus_setup_state = -1;
	
	public static boolean StylusAttached()
	{
	  return stylus_setup_state == 0;
	}
	
	public static boolean StylusDetached()
  {
    return stylus_setup_state == 1;
  }
	
	public static float StylusX()
	{
	  return stylus_x;
	}
	
	public static float StylusY()
  {
    return stylus_y;
  }
	
	public static int StylusAction()
  {
    return stylus_action;
  }
    
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
  	int source=ev.getSource();
  	// Only single-pointer events qualify; multi-touch keeps its source and resets stylus_action to
  	// -1. For example, a stylus press stores its x and y and sets stylus_action to ACTION_DOWN,
  	// which is 0.
  	if((ev.getPointerCount()==1)&&(source == 24578 || source == InputDevice.SOURCE_MOUSE || source == InputDevice.SOURCE_STYLUS))
  	{
  		// Relabeling the source makes later handlers, including the player, treat mouse and stylus
  		// input as touchscreen touches.
  		ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
  		stylus_x=ev.getX();
  		stylus_y=ev.getY();
  		stylus_action=ev.getActionMasked();
  	}else
  		stylus_action=-1;
    return super.dispatchTouchEvent(ev);
}

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode==REQUEST_CODE_ACCOUNT)
    {
      // The account check then runs again, and if more setup is still needed another account
      // activity is started, repeating the cycle until CheckAccounts returns true.
      AccountsHelper.SetupAccount(resultCode, data);
      if(CheckAccounts())
        StartGame();
    }else
    if(!WaitingActivityResult.HandleActivityResult(requestCode, resultCode, data))
      super.onActivityResult(requestCode, resultCode, data);
  }

  boolean CheckAccounts()
  {
    // A null Intent means there is nothing to set up.
    Intent i=AccountsHelper.CheckAccounts(this);
    if(i==null)
      return true;
    startActivityForResult(i, REQUEST_CODE_ACCOUNT);
    return false;
  }
}
