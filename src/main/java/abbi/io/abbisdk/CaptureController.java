package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Lets the power user pick elements on the live screen: a selection layer over the current
 * activity reports each selected element, which becomes power mode's captured element.
 */
public abstract class CaptureController implements PointSelectorView.SelectionListener {

    public interface CaptureCallback {
        void onElementsFound(ArrayList<WalkthroughElement> elements);

        void onElementCaptured(CaptureTarget target, View view);

        void onCaptureFailed();

        void onCaptureDone();
    }

    protected CaptureCallback callback;
    protected FrameLayout layer;
    protected PointSelectorView selector;
    private Activity host;
    private boolean selectionPending;

    protected CaptureController(CaptureCallback callback) {
        this.callback = callback;
    }

    public void setCallback(CaptureCallback callback) {
        this.callback = callback;
    }

    /**
     * Puts the selection layer on the current activity.
     */
    public void start() {
        Activity activity = ConfigManager.getInstance().getCurrentActivity();
        if (activity == null || layer != null) {
            return;
        }
        host = activity;
        layer = new FrameLayout(activity);
        selector = new PointSelectorView(activity, this);
        layer.addView(selector);
        decorate(layer);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(layer,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Room for controls of a capture kind on the layer.
     */
    protected void decorate(FrameLayout layer) {
    }

    public void stop() {
        if (layer != null && layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        layer = null;
        selector = null;
    }

    /**
     * Shows the layer again after the app had it hidden, on the screen the app shows now.
     */
    public void resume() {
        if (layer != null && host != ConfigManager.getInstance().getCurrentActivity()) {
            stop();
            start();
        }
        if (layer != null) {
            layer.setVisibility(View.VISIBLE);
            selector.enableSelection();
        }
    }

    /**
     * The selector reports a final selection before and after it updates its result: the result
     * is read once both reports are in.
     */
    @Override
    public void onSelected(int selectionType, boolean hasParent) {
        if (selectionPending) {
            return;
        }
        selectionPending = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                selectionPending = false;
                CapturedElement result = selector == null ? null : selector.getResult();
                if (callback != null && result != null) {
                    onResult(result);
                }
            }
        });
    }

    protected void onResult(CapturedElement result) {
        if (result.getTarget() == null) {
            callback.onCaptureFailed();
            return;
        }
        ConfigManager.getInstance().getPowerMode().setCapturedElement(result);
        callback.onElementCaptured(result.getTarget(), result.getView());
    }

    /**
     * Lets one tap through to the captured element (for recorded walk-thrus).
     */
    public void startInteraction(View view, CaptureTarget target, int x, int y, boolean longPress) {
        if (callback != null) {
            callback.onCaptureDone();
        }
    }
}
