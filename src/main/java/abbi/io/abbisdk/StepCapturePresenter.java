/*
 * Captures one element to edit a walkthrough step. A capture arrives either from the controller
 * or, on screen shown, from the event bus. It is wrapped as a WalkthroughElement and applied with
 * promotion.applyStepEdit using elementIndex and actionType, and control then moves to
 * PromotionEditPresenter at the index that call returns. If the screen is hidden without a
 * capture, control goes back to PromotionEditPresenter when the flow already has edited steps, or
 * otherwise to PowerModePresenter resuming at stepIndex.
 */
package abbi.io.abbisdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

public class StepCapturePresenter extends BasePresenter implements CaptureController.CaptureCallback, ScreenListener, AppStateListener {
    private CaptureController captureController = new ElementCaptureController(this);
    private PromotionFlow promotion;
    /**
     * The step the edit started from, used only to return when the screen is hidden.
     */
    private int stepIndex;
    /**
     * The edit kind chosen in the step edit menu: 1 replaces, 2 inserts before and 3 inserts
     * after.
     */
    private int actionType;
    /**
     * The position the edit applies to; for insert-after it is one past stepIndex.
     */
    private int elementIndex;

    public StepCapturePresenter(PresenterContext context, PromotionFlow promotion, int stepIndex, int elementIndex, int actionType) {
        super(context);
        this.stepIndex = stepIndex;
        this.actionType = actionType;
        this.elementIndex = elementIndex;
        this.promotion = promotion;
    }

    /**
     * A WebView is not itself the element, so its element is built from the target's element info.
     * Any failure is logged and the presenter stays in capture mode.
     */
    private void captureElement(CaptureTarget target, View v) {
        try {
            WalkthroughElement element = null;

            if (v instanceof WebView) {
                ElementInfo data = target.getElementInfo();
                element = new WalkthroughElement((WebView) v, ConfigManager.getInstance().getCurrentActivity(), data, data.getType(), data.getLabel());
            } else {
                element = new WalkthroughElement(v, ConfigManager.getInstance().getCurrentActivity());
            }

            int newIndex = promotion.applyStepEdit(element, elementIndex, actionType);
            switchTo(new PromotionEditPresenter(context, promotion, newIndex));
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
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

            sendEvent(BusEvent.create(false, "Capture step", true));
        }
    }

    @Override
    public void onElementCaptured(CaptureTarget target, View v) {
        // The highlight frame comes from the web element's info for a WebView, or from the view
        // itself otherwise, and progress is set to 100 before the edit is applied.
        if (v instanceof WebView) {
            setFrame(target.getElementInfo().getFrame());
        } else {
            setFrame(ViewUtils.getViewFrame(v));
        }

        setProgress(100);
        captureElement(target, v);
    }

    @Override
    public void onStop() {
        super.onStop();

        captureController.stop();
        captureController.setCallback(null);
        // The capture's frame goes with it.
        setFrame(null);
    }

    @Override
    public void onScreenShown() {
        // Without a context there is nothing to switch to, so the event is ignored.
        if (context == null) {
            return;
        }

        if (ViewUtils.isOverlayBlocked()) {
            switchTo(new PowerModeMenu(context));
            return;
        }

        CapturedElement captureData = context.getEvents().getCapturedElement();
        if (captureData != null) {
            captureElement(captureData.getTarget(), captureData.getView());
        }
    }

    @Override
    public void onCaptureFailed() {
        sendEvent(BusEvent.create(false, "Couldn't Capture", false));

        // The handler uses the calling thread's looper, so the capture caption returns on that
        // thread after 1000 ms.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                sendEvent(BusEvent.create(false, "Capture step", true));
            }
        }, 1000);
    }

    @Override
    public void onCaptureDone() {

    }

    @Override
    public void onScreenHidden() {
        if (context == null) {
            return;
        }

        BasePresenter next;
        // Any edited step keeps the user in the edit flow; with none, the preview resumes where it
        // was.
        if (promotion.countEditedSteps() > 0) {
            next = new PromotionEditPresenter(context, promotion, stepIndex);
        } else {
            next = new PowerModePresenter(context, promotion, stepIndex);
        }

        switchTo(next);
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
