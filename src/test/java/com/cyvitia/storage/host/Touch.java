package com.cyvitia.storage.host;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** A finger on the screen: the touch goes to the window the view is in, as the system sends it. */
public final class Touch {
  private Touch() {
  }

  /** A short tap on the middle of the view. */
  public static void tap(View view) {
    tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
  }

  /** A short tap on the point (x, y) of the view. */
  public static void tap(View view, float inX, float inY) {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    float x = at[0] + inX;
    float y = at[1] + inY;
    long down = SystemClock.uptimeMillis();
    send(view, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    send(view, MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  private static void send(View view, MotionEvent event) {
    view.getRootView().dispatchTouchEvent(event);
    event.recycle();
  }
}
