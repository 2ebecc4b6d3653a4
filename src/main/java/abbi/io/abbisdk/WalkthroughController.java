package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;

/**
 * WalkthroughController plays the steps of a {@link PromotionFlow} one after another,
 * retrying a step until its target element is found, and notifies its listeners of its current
 * state. See {@link WalkthroughController.WalkthroughListener} for more details.
 */

public final class WalkthroughController {

    /**
     * Each step gets at most 40 attempts to find its target, 500 ms apart, so a target that never
     * appears fails the walkthrough after about 40 x 500 ms = 20 seconds.
     */
    private final int maxRetries = 40;
    private Handler handler;
    private Runnable stepRunnable;
    private int retriesLeft;
    private PromotionStep currentStep;
    private PromotionStep previousStep;
    private ArrayList<WalkthroughListener> listeners = new ArrayList<>();
    private int stepIndex;
    private PromotionFlow walkThrough;
    private int firstStepIndex;
    private boolean stepStarted = false;

    public interface WalkthroughListener {
        void onWalkthroughStarted(PromotionFlow aWalkthrough);

        void onStepShown(PromotionFlow wt, PromotionStep aStep);

        void onStepChanged(PromotionFlow wt, PromotionStep prevStep,
                           PromotionStep currentStep, CaptureTarget target);

        void onWalkthroughStopped(PromotionFlow aWalkthrough);

        void onStepIndexChanged(PromotionFlow walkThroughObj, int index);

        void onWalkthroughFailed(PromotionFlow aWalkthrough);

        void onWalkthroughFinished(PromotionFlow aWalkthrough);
    }

    private boolean promotionActive = false;

    /**
     * Create a WalkthroughController instance.
     *
     * @param listener {@link WalkthroughController.WalkthroughListener} to be notified of step events.
     */
    public WalkthroughController(WalkthroughController.WalkthroughListener listener) {
        listeners.add(listener);
        // Bound to the main looper, so scheduled step loads and retries run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        retriesLeft = maxRetries;
        stepIndex = 0;
        firstStepIndex = 0;
    }

    /**
     * If getStep returns null, the index is left unchanged and nothing is scheduled or notified.
     */
    private void playStepAtIndex(int index) {
        if (walkThrough == null) {
            SdkLog.error("playStepAtIndex() called with empty step object at index: " + index);
            return;
        }
        PromotionStep step = walkThrough.getStep(index);
        if (step != null) {
            stepIndex = index;
            walkThrough.setStepIndex(stepIndex);
            beginStep(step);
        }
    }

    /**
     * Start step.
     *
     * @param target the target to start step with
     */
    private void startStep(CaptureTarget target) {
        // The target was found, so the pending load must not run again.
        cancelPendingStep();
        // Ends the promotion that retryOrFinish presents for a scroll step while it is being
        // searched.
        updatePromotionState(false);

        // The retry budget is refilled once a target is found, so the next step gets all of it.
        retriesLeft = maxRetries;

        // onWalkthroughStarted fires only while the current index equals the start index.
        // stepStarted is set inside the loop, so with no listeners it stays false and nextStep
        // will not advance.
        if (stepIndex == firstStepIndex) {
            for (WalkthroughController.WalkthroughListener listener : listeners) {
                listener.onWalkthroughStarted(walkThrough);
                stepStarted = true;
            }
        }

        for (WalkthroughController.WalkthroughListener listener : listeners) {
            listener.onStepChanged(walkThrough, previousStep, currentStep, target);
        }
    }

    /**
     * Make the given step the current one and schedule the search for its target element.
     * <p>
     * Calling this method will also cancel any step that is already pending.
     */
    private void beginStep(PromotionStep step) {
        if (step == null) {
            SdkLog.error("PlayStep() called with empty step object");
            return;
        }
        // previousStep is what onStepChanged later reports as the step before.
        previousStep = currentStep;
        currentStep = step;

        // Cancelling before scheduling keeps at most one load runnable pending.
        cancelPendingStep();

        // Load layout for new step.
        scheduleStepLoad();

        // This fires when the load is scheduled, before the target has been found.
        for (WalkthroughController.WalkthroughListener listener : listeners) {
            listener.onStepIndexChanged(walkThrough, stepIndex);
        }
    }

    /**
     * Load step content.
     *
     * @param elementInfo the element info
     */
    private void loadStepContent(ElementInfo elementInfo) {
        // The element is looked up in the page of the web view the step was captured on, so the
        // bridge is handed that web view first.
        View host = new ElementCheck(ConfigManager.getInstance().getCurrentActivity(), currentStep.getElement().getDataHolder(), false, false).getView();
        if (host instanceof WebView) {
            JsBridgeManager.getInstance().setWebView((WebView) host);
        }
        // Both a bridge failure and a rejected match count against the step's retry budget.
        JsBridgeManager.getInstance().findElement(currentStep.getElementId(), elementInfo, !currentStep.hasScroll(),
                new JsBridgeManager.ElementCallback() {

                    @Override
                    public void onNotFound() {
                        retryOrFinish();
                    }

                    @Override
                    public void onFound(ElementInfo elementInfo) {
                        // A scroll step needs the element visible.
                        if (elementInfo == null ||
                                (currentStep.hasScroll() && elementInfo.getVisibleState() != View.VISIBLE)) {
                            retryOrFinish();
                        } else {
                            try {
                                // Any exception while attaching the element info counts as one
                                // failed attempt.
                                CaptureTarget target = currentStep.getElement().getData();
                                target.setElementInfo(elementInfo);
                                Activity current = ConfigManager.getInstance().getCurrentActivity();
                                ElementCheck check = new ElementCheck(current, currentStep.getElement().getDataHolder(), false, true);
                                target.setElementCheck(check);

                                startStep(target);
                            } catch (Exception e) {
                                SdkLog.error(e.toString());
                                retryOrFinish();
                            }
                        }
                    }
                });
    }

    /**
     * Only scroll steps are affected. promotionActive makes presentPromotion and dismissFragment
     * alternate, so neither runs twice in a row.
     */
    private void updatePromotionState(boolean present) {
        if (present) {
            if (!promotionActive) {

                //disable scroll action for the step
                if(currentStep.hasScroll()) {
                    promotionActive = true;

                    //disable the scroll if its a scroll action
                    currentStep.setComponentsScroll(true);

                    //call presentPromotion to add the promotion to the view
                    PromotionManager.getInstance().startPromotion(currentStep,
                            currentStep.getPromotionEventsData().getPromotionSource());
                }
            }
        } else {
            if (promotionActive) {

                // Clearing hasScroll afterwards makes later calls skip both branches for this
                // step.
                if(currentStep.hasScroll()) {
                    promotionActive = false;

                    //dismiss the fragment
                    PromotionManager.getInstance().dismissFragment(true);

                    //enable the scroll if its a scroll action
                    currentStep.setComponentsScroll(false);

                    //finish the job for the step with scrolling
                    currentStep.setHasScroll(false);
                }
            }
        }
    }

    /**
     * Reset this controller.
     */
    private void reset() {
        // walkThrough, previousStep and listeners survive a reset, so getPromotionId still
        // answers after a stop. The retry budget is refilled, so a replay gets all its attempts.
        retriesLeft = maxRetries;
        // A scroll step's promotion presented while it was searched ends with the walkthrough.
        if (promotionActive) {
            promotionActive = false;
            PromotionManager.getInstance().dismissFragment(true);
            currentStep.setComponentsScroll(false);
        }
        currentStep = null;
        stepStarted = false;
        firstStepIndex = 0;
        stepIndex = 0;
        cancelPendingStep();
    }

    /**
     * Schedule step load to be done after a delay.
     */
    private void scheduleStepLoad() {
        // The runnable is kept so retryOrFinish can repost the same instance and cancelPendingStep
        // can remove it.
        stepRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // A target that carries element info is looked up through the JS bridge.
                    // Otherwise it is checked natively.
                    ElementInfo elementInfo = currentStep.getElement().getData().getElementInfo();
                    if (elementInfo != null) {
                        loadStepContent(elementInfo);
                    } else {
                        loadFallbackStep();
                    }
                } catch (Exception e) {
                    // An exception here counts as a failed attempt.
                    SdkLog.error(e.toString());
                    retryOrFinish();
                }
            }
        };

        handler.postDelayed(stepRunnable, 500);
    }

    /**
     * Load step content.
     */
    private void loadFallbackStep() {
        try {
            Activity current = ConfigManager.getInstance().getCurrentActivity();
            ElementCheck elementCheck = new ElementCheck(current, currentStep.getElement().getDataHolder(), !currentStep.hasScroll(), true);

            // Only status 0 starts the step. Any other status counts as a failed attempt.
            if (elementCheck.getStatus() == 0) {
                CaptureTarget target = new CaptureTarget();
                target.setElementCheck(elementCheck);
                startStep(target);
            } else {
                retryOrFinish();
            }
        } catch (Exception e) {
            SdkLog.error(e.toString());
            retryOrFinish();
        }
    }

    /**
     * Retry or finish this step.
     */
    private void retryOrFinish() {
        // Each failed attempt first presents the promotion (scroll steps only) and reports
        // onStepShown, then spends one retry.
        updatePromotionState(true);
        for (WalkthroughController.WalkthroughListener listener : listeners) {
            listener.onStepShown(walkThrough, currentStep);
        }
        retriesLeft--;

        // No more retries. End this walkthrough.
        if (0 == retriesLeft) {
            for (WalkthroughController.WalkthroughListener listener : listeners) {
                listener.onWalkthroughFailed(walkThrough);
            }
            reset();
        } else {
            // Try to load the step again
            handler.postDelayed(stepRunnable, 500);
        }
    }

    /**
     * Cancel method call for the currently pending step.
     */
    private void cancelPendingStep() {
        // Does nothing when no load is pending.
        if (stepRunnable == null) {
            return;
        }
        handler.removeCallbacks(stepRunnable);
        stepRunnable = null;
    }

    public void playCurrentStep() {
        playStepAtIndex(stepIndex);
    }

    /**
     * Add listener.
     *
     * @param listener the listener
     */
    public void addListener(WalkthroughListener listener) {
        // Null and duplicate listeners are ignored. The constructor adds its listener without
        // these checks.
        if (listener == null) {
            return;
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Start a walkthrough controller.
     *
     * @param walkthrough the walkthrough object to play
     * @param index       index of first step
     */
    public void startWalkThrough(final PromotionFlow walkthrough, int index) {
        // Cancels any pending load left over from a previous walkthrough before the new one
        // starts.
        reset();

        if(walkthrough != null) {
            walkThrough = walkthrough;
            firstStepIndex = index;
            playStepAtIndex(firstStepIndex);
        } else {
            SdkLog.error("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    /**
     * Navigate forward to the next step, if there is one.
     */
    public void nextStep() {

        // Until the first step's target has been found, nextStep only replays the current step.
        if (stepStarted) {
            // The last index is getStepCount() - 1. With 3 steps, calling this at index 2 finishes
            // the walkthrough.
            if (stepIndex >= walkThrough.getStepCount() - 1) {
                for (WalkthroughController.WalkthroughListener listener : listeners) {
                    listener.onWalkthroughFinished(walkThrough);
                }
                reset();
                return;
            }

            // The step being left keeps SKIPPABLE if it is skippable, otherwise DEFAULT. setIndex
            // must run before the next reset so that getCurrentStep refers to the new step.
            walkThrough.getCurrentStep().getPromotionEventsData().setEventState(  //current step event state
                    (walkThrough.getCurrentStep().getPromotionEventsData().isSkippable()) ?    //skippable
                            PromotionEnums.EventState.SKIPPABLE :                     //yes -> state = skippable
                            PromotionEnums.EventState.DEFAULT);                        //no -> state = default value

            //set step index to the next step
            stepIndex = stepIndex + 1;
            walkThrough.setStepIndex(stepIndex);

            //Setting state to default for new step.
            walkThrough.getCurrentStep().getPromotionEventsData().setEventState(PromotionEnums.EventState.DEFAULT);
        }
        playStepAtIndex(stepIndex);
    }

    /**
     * Stop this controller.
     */
    public void stopWalkThrough() {
        // onWalkthroughStopped fires only if a walkthrough was ever set. reset runs either way.
        if (walkThrough != null) {
            for (WalkthroughController.WalkthroughListener listener : listeners) {
                listener.onWalkthroughStopped(walkThrough);
            }
        }
        reset();
    }

    /**
     * Get current step .
     *
     * @return the walkthrough step
     */
    public PromotionStep getCurrentStep() {
        return currentStep;
    }

    public PromotionStep getPreviousStep() {
        return previousStep;
    }

    /**
     * Get the promotion id associated with this controller.
     *
     * @return the promotion id
     */
    public long getPromotionId() {
        if (walkThrough == null) {
            // -1 means no walkthrough has been started yet.
            return -1;
        }

        return walkThrough.getPromotionId();
    }

}
