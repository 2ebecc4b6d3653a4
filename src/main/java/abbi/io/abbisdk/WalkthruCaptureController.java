package abbi.io.abbisdk;

import android.view.Gravity;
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
                view.performClick();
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
