package abbi.io.abbisdk;

import android.view.MotionEvent;

/**
 * Watches touches for the power-mode gesture: three quick taps start power mode.
 */
public class TouchHandler {
    private static final long TAP_WINDOW_MS = 800;
    private final long[] taps = new long[3];
    private int count;

    /**
     * Gets the touches of the screen it watches.
     */
    public interface Listener {
        void onTouch(MotionEvent event);
    }

    public TouchHandler(Listener listener) {
    }

    public void handle(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return;
        }
        long now = event.getEventTime();
        taps[count % 3] = now;
        count++;
        if (count >= 3 && now - taps[count % 3] <= TAP_WINDOW_MS) {
            count = 0;
            EventBus.getInstance().post("walkme.sdk.START_POWER_USER_MODE", null);
        }
    }
}
