/*
 * Records a walkthrough made of several elements. The WalkthruCaptureController reports each
 * captured element, which the presenter highlights and shows as the caption. When the app goes to
 * the background with an element captured, the presenter starts an interaction on it and sets
 * captureStarted. While that flag is set, later captures change the caption but not the highlight,
 * until onCaptureDone clears it. When the controller reports the found elements, they are
 * serialized to a JSON array and passed to ActionRequest with type 1.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;

public class WalkthruCapturePresenter extends BasePresenter implements CaptureController.CaptureCallback, ScreenListener, AppStateListener {
    private CaptureController captureController = new WalkthruCaptureController(this);
    /**
     * True between starting an interaction in onAppBackground and onCaptureDone; while set,
     * captures update only captionText.
     */
    private boolean captureStarted = false;
    /**
     * Only ever set to true here, by a capture or by going to the background; it is passed as the
     * first argument of every bus event.
     */
    private boolean captureActive = false;
    /**
     * The caption of the latest capture, sent again when onCaptureDone ends an interaction.
     */
    private String captionText;

    public WalkthruCapturePresenter(PresenterContext context) {
        super(context);
    }

    @Override
    public void onElementsFound(ArrayList<WalkthroughElement> elements) {
        BasePresenter presenter;

        // A null or empty list returns to the menu. An element whose JSON fails is logged and
        // skipped, so the array can be shorter than the list.
        if (elements != null && elements.size() != 0) {
            JSONArray jsonArray = new JSONArray();

            for (WalkthroughElement element : elements) {
                try {
                    jsonArray.put(element.toArtifactJson());
                } catch (Exception e) {
                    SdkLog.error(e.toString());
                }
            }

            presenter = new ActionRequest(context, jsonArray, null, 1, null);
        } else {
            presenter = new PowerModeMenu(context);
        }

        switchTo(presenter);
    }

    @Override
    public void onStart() {
        super.onStart();

        captureController.start();

        if (isActive()) {
            context.getEvents().register((ScreenListener) this);
            context.getEvents().register((AppStateListener) this);

            sendEvent(BusEvent.create(captureActive, true, "Capturing Walk-Thru", 8, true) );
        }
    }

    @Override
    public void onElementCaptured(CaptureTarget target, View v) {
        captureActive = true;
        // The caption prefers the target's id and falls back to the view's name.
        captionText = target != null && target.hasId() ? target.getId() : ViewUtils.getViewName(v);
        if (!captureStarted) {
            // A WebView with element info is highlighted by the element's frame, and anything else
            // by the view's own frame; progress is shown at 50.
            if (v instanceof WebView && target != null && target.getElementInfo() != null) {
                setFrame(target.getElementInfo().getFrame());
            } else {
                setFrame(ViewUtils.getViewFrame(v));
            }
            setProgress(50);
            sendEvent(BusEvent.create(captureActive, true, captionText, 8, true));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        captureController.stop();
        captureController.setCallback(null);
    }

    @Override
    public void onScreenShown() {
        // Returning to the screen resumes the controller rather than starting it again.
        captureController.resume();
    }

    @Override
    public void onCaptureFailed() {
        sendEvent(BusEvent.create(captureActive, true, "Couldn't Capture", 8, false));

        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sendEvent(BusEvent.create(captureActive, true, "Capturing Walk-Thru", 8, true));
            }
        }, 1000);
    }

    @Override
    public void onScreenHidden() {
        switchTo(new PowerModeMenu(context));
    }

    @Override
    public void onCaptureDone() {
        captureStarted = false;

        sendEvent(BusEvent.create(captureActive, true, captionText, 8, true));
    }

    @Override
    public void onSessionStart() {
        sendEvent(BusEvent.create(captureActive, false, "Capturing Walk-Thru", 11, true));
    }

    @Override
    public void onSessionEnd() {
        sendEvent(BusEvent.create(captureActive, false, "Capturing Walk-Thru", 9, true));
    }

    @Override
    public void onAppForeground() {
        sendEvent(BusEvent.create(captureActive, true, "Capturing Walk-Thru", 8, true));
    }

    @Override
    public void onAppBackground() {
        captureActive = true;
        // Without a captured element there is nothing to interact with.
        CapturedElement captureData = context.getEvents().getCapturedElement();
        if (captureData == null) {
            return;
        }
        int x = 0;
        int y = 0;

        // Web elements need the touch point relative to the web view
        if (captureData.getView() instanceof WebView && captureData.getTarget().getElementInfo() != null) {
            int[] loc = new int[2];
            captureData.getView().getLocationOnScreen(loc);
            // Example: a web element whose frame centre is (300, 500) in a web view at screen
            // position (0, 200) gives x 300 and y 300. Native views pass 0, 0.
            x = (int) captureData.getTarget().getElementInfo().getFrame().centerX() - loc[0];
            y = (int) captureData.getTarget().getElementInfo().getFrame().centerY() - loc[1];
        }

        captureStarted = true;
        sendEvent(BusEvent.create(captureActive, true, "Interact within selection to continue", 10, true));
        captureController.startInteraction(captureData.getView(), captureData.getTarget(), x, y, false);
    }
}
