package abbi.io.abbisdk;

import android.view.MotionEvent;

/**
 * Implemented by fragments that register with ActivityProvider to receive motion events.
 */
public interface TouchListener {

    void handleTouch(MotionEvent motionEvent);
}
