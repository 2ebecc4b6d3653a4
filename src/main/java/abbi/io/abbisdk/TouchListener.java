package abbi.io.abbisdk;

import android.view.MotionEvent;

/**
 * Implemented by fragments that register with ConfigManager to receive motion events.
 */
public interface TouchListener {

    void handleTouch(MotionEvent motionEvent);
}
