/*
 * Turns one element picked on screen into an ActionRequest. There are two ways in, and both go
 * through captureElement: the ElementCaptureController reports a capture through
 * onElementCaptured, or onScreenShown picks up an element already captured on the event bus.
 * onStart starts the controller and, while active, registers for screen and app-state events and
 * shows the capturing caption. onStop stops the controller and detaches its callback. A failed
 * capture shows an error caption and puts the capturing caption back a second later. Hiding the
 * screen, or a blocked overlay, returns to PowerModeMenu.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

/**
 * Captures a single element and hands it to ActionRequest. With recapture, the stored
 * promotion's JSON becomes the payload, the caption is replaced by that JSON, and the type is 3.
 * Otherwise the payload carries the target alone, with type 0.
 */
public class ElementCapturePresenter extends BasePresenter implements CaptureController.CaptureCallback, ScreenListener, AppStateListener {
    private CaptureController captureController = new ElementCaptureController(this);
    /**
     * Read only when recapture is true, where it must name an element held by ElementStore.
     */
    private String elementId = null;
    private boolean recapture = false;

    public ElementCapturePresenter(PresenterContext context) {
        super(context);
    }

    public ElementCapturePresenter(PresenterContext context, String elementId, boolean recapture) {
        super(context);

        this.elementId = elementId;
        this.recapture = recapture;
    }

    /**
     * Any exception, such as a missing stored element for elementId or a failing JSON parse, is
     * logged and no switch happens, so the presenter stays in capture mode.
     */
    private void captureElement(CaptureTarget target, String caption) {
        try {
            ActionPayload payload = null;
            int type = 0;

            if (recapture) {
                payload = new ActionPayload(ElementStore.getInstance().getElement(elementId).getPayload().getJson());
                payload.setTarget(target);
                caption = payload.toJson();
                type = 3;
            } else {
                payload = new ActionPayload();
                payload.setTarget(target);
            }

            switchTo(new ActionRequest(context, target.getUrl().toString(), caption, type, payload));
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    @Override
    public void onElementsFound(ArrayList<WalkthroughElement> elements) {

    }

    @Override
    public void onStart() {
        super.onStart();

        captureController.start();

        if (isActive()) {
            context.getEvents().register((ScreenListener) this);
            context.getEvents().register((AppStateListener) this);

            sendEvent(BusEvent.create(false, "Capturing Element", true));
        }
    }

    @Override
    public void onElementCaptured(CaptureTarget target, View v) {
        // The caption prefers the target's id and falls back to the view's name when there is no
        // target or it has no id.
        String caption = target != null && target.hasId() ? target.getId() : ViewUtils.getViewName(v);
        captureElement(target, caption);
    }

    @Override
    public void onStop() {
        super.onStop();

        captureController.stop();
        captureController.setCallback(null);
    }

    @Override
    public void onScreenShown() {
        // A blocked overlay sends control back to the menu before any pending capture is used.
        if (ViewUtils.isOverlayBlocked()) {
            switchTo(new PowerModeMenu(context));
            return;
        }

        // Covers an element captured while this screen was away, which is handled as if
        // onElementCaptured had reported it.
        CapturedElement captureData = context.getEvents().getCapturedElement();
        if (captureData != null) {
            String caption = captureData.getTarget().hasId() ? captureData.getTarget().getId() : ViewUtils.getViewName(captureData.getView());
            captureElement(captureData.getTarget(), caption);
        }
    }

    @Override
    public void onCaptureFailed() {
        sendEvent(BusEvent.create(false, "Couldn't Capture", false));

        // The handler uses the calling thread's looper, so the caption is restored on the same
        // thread after 1000 ms.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sendEvent(BusEvent.create(false, "Capturing Element", true));
            }
        }, 1000);
    }

    @Override
    public void onCaptureDone() {

    }

    @Override
    public void onScreenHidden() {
        switchTo(new PowerModeMenu(context));
    }

    @Override
    public void onSessionStart() {
        sendEvent(BusEvent.create(true, "Capturing Element", true));
    }

    @Override
    public void onSessionEnd() {

    }

    @Override
    public void onAppForeground() {

    }

    @Override
    public void onAppBackground() {

    }
}
