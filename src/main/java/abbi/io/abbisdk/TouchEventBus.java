/*
 * Fans each app touch out to the registered listeners and tracks whether a finger is down,
 * reporting only the moments when that flag flips.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners about every touch in the app and when a touch starts and ends.
 */
public class TouchEventBus {

    private static TouchEventBus instance;
    private final List<TouchListener> listeners = new ArrayList<>();
    private boolean touching;

    public interface TouchListener {
        void onTouchEvent(MotionEvent event);

        void onTouchStateChanged(boolean isTouching);
    }

    public static synchronized TouchEventBus getInstance() {
        if (instance == null) {
            instance = new TouchEventBus();
        }
        return instance;
    }

    public synchronized void register(TouchListener listener) {
        // Duplicates, judged by equals, are ignored, so a listener is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(TouchListener listener) {
        listeners.remove(listener);
    }

    void dispatch(MotionEvent event) {
        List<TouchListener> targets;
        synchronized (this) {
            // Listeners are copied under the lock and called outside it, so a listener may
            // register or unregister while dispatch runs.
            targets = new ArrayList<>(listeners);
        }
        int action = event.getActionMasked();
        // Every action but UP and CANCEL counts as touching. A DOWN, MOVE, UP sequence therefore
        // reports true once and false once, each after that listener's onTouchEvent.
        boolean nowTouching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        boolean changed = nowTouching != touching;
        touching = nowTouching;
        for (TouchListener listener : targets) {
            listener.onTouchEvent(event);
            if (changed) {
                listener.onTouchStateChanged(nowTouching);
            }
        }
    }
}
