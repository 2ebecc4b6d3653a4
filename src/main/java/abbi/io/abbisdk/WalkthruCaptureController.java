package abbi.io.abbisdk;

import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Records a walk-thru: each element the user interacts with through the selection layer becomes
 * a step; the layer's Done button hands over the recorded elements.
 */
public class WalkthruCaptureController extends CaptureController {

    private final ArrayList<WalkthroughElement> elements = new ArrayList<>();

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

    /**
     * Records the element, hides the layer and passes the tap on to it.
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
        } catch (Exception e) {
            SdkLog.error("Interaction capture failed: " + e.getMessage());
            if (callback != null) {
                callback.onCaptureFailed();
            }
        }
    }
}
