package abbi.io.abbisdk;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Records a walk-thru: a tap selects an element, a second tap on it is the user's interaction with
 * the app (power mode goes to the background meanwhile), and each element interacted with becomes
 * a step; the layer's Done button hands over the recorded elements.
 */
public class WalkthruCaptureController extends CaptureController {

    private final ArrayList<WalkthroughElement> elements = new ArrayList<>();
    private View captured;

    public WalkthruCaptureController(CaptureCallback callback) {
        super(callback);
    }

    @Override
    protected void decorate(FrameLayout layer) {
        Button done = new Button(layer.getContext());
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onElementsFound(new ArrayList<>(elements));
                }
                elements.clear();
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        layer.addView(done, params);
    }

    @Override
    protected void onResult(CapturedElement result) {
        if (result.getView() != null && result.getView() == captured) {
            captured = null;
            ConfigManager.getInstance().getPowerMode().appState(false);
            return;
        }
        captured = result.getView();
        super.onResult(result);
    }

    /**
     * A tap on the window at (x, y) in the view (a web element's point), else on the view's
     * middle, as the system sends it: the app's view there takes it as it would any tap.
     */
    private static void tap(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        boolean point = x != 0 || y != 0;
        float tapX = at[0] + (point ? x : view.getWidth() / 2f);
        float tapY = at[1] + (point ? y : view.getHeight() / 2f);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, tapX, tapY, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Records the element, hides the layer and passes the tap on to it; then power mode is back
     * in front, with the layer on the screen the app shows.
     */
    @Override
    public void startInteraction(View view, CaptureTarget target, int x, int y, boolean longPress) {
        try {
            WalkthroughElement element = view instanceof WebView && target.getElementInfo() != null
                    ? new WalkthroughElement((WebView) view, ConfigManager.getInstance().getCurrentActivity(),
                    target.getElementInfo(), "click", target.getElementInfo().getLabel())
                    : new WalkthroughElement(view, ConfigManager.getInstance().getCurrentActivity());
            elements.add(element);
            if (layer != null) {
                layer.setVisibility(View.GONE);
            }
            if (longPress) {
                view.performLongClick();
            } else {
                tap(view, x, y);
            }
            super.startInteraction(view, target, x, y, longPress);
            ConfigManager.getInstance().getPowerMode().appState(true);
            resume();
        } catch (Exception e) {
            SdkLog.error("Interaction capture failed: " + e.getMessage());
            if (callback != null) {
                callback.onCaptureFailed();
            }
        }
    }
}
