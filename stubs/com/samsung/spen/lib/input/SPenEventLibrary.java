// Device stand-in for the Samsung S Pen SDK's event library. The pen's slot is reported by the
// device as the broadcast ACTION_PEN_INSERT with the boolean extra EXTRA_PEN_INSERT; touches are
// routed by tool type, and the stylus button's press and release by the button state.
package com.samsung.spen.lib.input;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spensdk.applistener.SPenDetachmentListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

public class SPenEventLibrary {
  public static final String ACTION_PEN_INSERT = "com.samsung.pen.INSERT";
  public static final String EXTRA_PEN_INSERT = "penInsert";

  public void registerSPenDetachmentListener(Context context, final SPenDetachmentListener listener) {
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        listener.onSPenDetached(!intent.getBooleanExtra(EXTRA_PEN_INSERT, true));
      }
    }, new IntentFilter(ACTION_PEN_INSERT));
  }

  public void setSPenTouchListener(View view, final SPenTouchListener listener) {
    view.setOnTouchListener(new View.OnTouchListener() {
      private boolean buttonDown;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean pressed = (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;
        if (pressed != buttonDown) {
          buttonDown = pressed;
          if (pressed)
            listener.onTouchButtonDown(v, event);
          else
            listener.onTouchButtonUp(v, event);
        }
        switch (event.getToolType(0)) {
          case MotionEvent.TOOL_TYPE_STYLUS:
            return listener.onTouchPen(v, event);
          case MotionEvent.TOOL_TYPE_ERASER:
            return listener.onTouchPenEraser(v, event);
          default:
            return listener.onTouchFinger(v, event);
        }
      }
    });
  }
}
