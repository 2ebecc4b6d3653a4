/*
 * A walkthrough fragment for targets that may sit in a web view. It waits for the target to stop
 * moving before building the walkthrough, keeps the tooltip's target rect in step with scrolling,
 * and turns short taps on the target into tooltip or keyboard actions. Touches arrive through
 * handleTouch while this fragment is registered with ConfigManager, which happens only for non-web
 * anchors. Two timers share the fragment's life: a location poll started from addLayer, and a
 * dismiss timer started in onPause and cancelled in onResume. dismiss and onDestroyView both stop
 * the two timers.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class WalkthroughWebFragment extends PromotionFragment implements TouchListener, WMJsBridgeInterface.ElementListener {

    @Override
    protected void addLayer(final RelativeLayout layer, final ViewStyle style){
        startLocationPolling(layer);
    }

    //region Init

    @Override
    @NonNull
    protected PromotionMask createPromotionLayout(ViewStyle promotionStyle) {
        PromotionFlow promotion = (PromotionFlow) this.promotion;
        return new PromotionMask(promotion.getHost(),promotionStyle);
    }
    //endregion

    @Override
    public void onPromotionReady(final ElementInfo element) {
        super.onPromotionReady(element);
        updateHighlight(element.getFrame());
    }

    @Override
    public void onPromotionLoaded(ElementInfo element) {
        super.onPromotionLoaded(element);
        // Non-input triggers finish here: listening stops and the tooltip shows. Input triggers
        // keep their listener, so a later dismissal reaches onPromotionDismissed, which shows the
        // tooltip.
        if (!trigger.isInput()) {
            JsBridgeManager.getInstance().removeElementListener(element.getKey(), this);
            showTooltipFromConfig();
        }
    }

    //region Handle touch
    @Override
    public void handleTouch(MotionEvent motionEvent) {

        // Records where and when the press started so the matching ACTION_UP can be judged a tap.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownTime = System.currentTimeMillis();
            touchDownX = motionEvent.getX();
            touchDownY = motionEvent.getY();
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // A tap is an ACTION_UP within distance 50 of the down point, as ViewUtils.getDistance
            // measures it, that ViewUtils.isShortPress also accepts; drags and long presses are
            // ignored.
            if (anchorView != null && ViewUtils.getDistance(touchDownX, touchDownY, motionEvent)<50 && ViewUtils.isShortPress(touchDownTime)) {
                handleTargetClick(anchorView,motionEvent);
            }
        }
    }

    private boolean handleTargetClick(View anchor, MotionEvent motionEvent) {
        if (isTouchInside(anchor, motionEvent)) {
            PromotionFlow wtPromotion = (PromotionFlow)promotion;
            // An EditText anchor on an input step gets the keyboard instead of the tooltip.
            if (anchorView instanceof EditText && wtPromotion.getCurrentStep().getElement().isInput()) {
                SdkLog.debug("Clicked on spotlight target-view, but target is EditText so stopped.");
                showKeyboardForAnchor(anchor);
                return true;
            }
            showTooltipFromConfig();
            return true;
        }
        return false;
    }


    //endregion

    private void updateHighlight(RectF rect) {
        if (rect == null) {
            return;
        }
        if (tooltip != null)
            tooltip.setTargetRect(new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom));
    }

    private void applyVisibility(Boolean visible) {
        if (tooltip != null)
            tooltip.setTooltipVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void dismiss(boolean animated) {
        // Stops both timers and removes the tooltip before the superclass dismisses, so no timer
        // task runs against a dismissed fragment.
        stopAndUnsubscribe();
        super.dismiss(animated);
    }

    /**
     * Promotion was shown on screen.
     */
    @Override
    public void onPromotionVisibility(boolean visible) {
        super.onPromotionVisibility(visible);

        // Shows the tooltip when the element goes invisible while the tooltip is on screen and
        // enabled is false; every visibility report then clears enabled.
        if (!enabled && tooltip != null && tooltip.isShown() && !visible) {
            showTooltipFromConfig();
        }

        enabled = false;
    }

    /**
     * in case of step with no tooltip or/and input
     */
    @Override
    protected void showTooltipFromConfig() {
            super.showTooltipFromConfig();
    }

    /**
     * Promotion was dismissed.
     */
    @Override
    public void onPromotionDismissed(ElementInfo element) {
        super.onPromotionDismissed(element);
        // if is input step is considered dismissed,
        // hide spotlight and show tooltip.
        if (element.isInput()) {
            showTooltipFromConfig();
        }
    }

    /**
     * Promotion was completed.
     */
    @Override
    public void onPromotionCompleted(ElementInfo element) {
        super.onPromotionCompleted(element);
        // A null element, or any visible state other than VISIBLE, hides the tooltip with
        // INVISIBLE, which keeps its space in the layout.
        applyVisibility(element != null && element.getVisibleState() == View.VISIBLE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater,container,savedInstanceState);
        // A non-walkthrough promotion is dismissed before the null-view check, so no view is
        // returned for it.
        if ( promotion == null || !promotion.isWalkthrough() ) {
            dismiss(false);
            return null;
        }
        if ( view == null )
            return null;

        if (!anchorIsWebView) {
            ConfigManager.getInstance().registerTouchListener(this);
        }

        // move view to maintain elevation over web view.
        ViewCompat.setTranslationZ(rootContainer, 1);
        view.setTag("WALKME_VIEW");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopTimers();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (tooltip != null)
            tooltip.hide();
        // Stops touch delivery while paused; onResume registers again for non-web anchors.
        ConfigManager.getInstance().unregisterTouchListener();

        startDismissTimer();
    }

    private void startDismissTimer() {
        dismissTimer = new Timer();
        // Checks every 30 seconds, first after 30 seconds. If the fragment is still not resumed
        // and the session's current view differs from the one recorded on resume, the task posts a
        // dismiss event carrying the promotion id, then stops both timers and removes the tooltip.
        // The task runs on the timer thread.
        dismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isResumed() && isViewChanged()) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("walkme.sdk.WALKTHROUGH_CALL_DISMISS", promotion.getPromotionId());
                    EventBus.getInstance().post("walkme.sdk.WALKTHROUGH_CALL_DISMISS", bundle);
                    stopAndUnsubscribe();
                }
            }
        }, 30 * 1000, 30 * 1000);
    }

    private boolean isViewChanged() {
        // Compares with the value recorded in onResume, which is null while no view is known.
        return !TextUtils.equals(resumedView, SessionTracker.getInstance().getCurrentView());
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (!anchorIsWebView) {
                ConfigManager.getInstance().registerTouchListener(this);
            }
            // A pending dismiss check is cancelled as soon as the fragment resumes.
            cancelDismissTimer();
            if (promotion == null || !promotion.isWalkthrough()) {
                // This return leaves onResume entirely, so for a non-walkthrough promotion
                // resumedView is not recorded and the tooltip is not shown. An exception in the
                // try block falls through to both steps instead.
                return;
            }
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }

        resumedView = SessionTracker.getInstance().getCurrentView();

        if (tooltip != null)
            tooltip.show();
    }

    /**
     * Counts consecutive polls that found the target location unchanged.
     */
    private int stableTicks = 0;
    /**
     * Target location at the last poll.
     */
    private final int[] polledPosition = new int[2];
    private void startLocationPolling(final RelativeLayout layout) {

        // Runs on the timer thread every 100 ms, first after 100 ms. polledPosition starts at 0,0,
        // so a target that sits still at 10,20 gives counts 0,1,2,3,4 and the walkthrough is built
        // on the fifth poll, about 500 ms in. A target at 0,0 is built on the fourth poll, and any
        // move resets the count to 0.
        TimerTask moveTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    int prevX = polledPosition[0];
                    int prevY = polledPosition[1];
                    int[] location = ((PromotionFlow) promotion).getTargetLocation();
                    if (!(location[0] == prevX && location[1] == prevY)) {
                        SdkLog.debug("TargetView: Location Changed: X: " + location[0] + " , Y: " + location[1] + " , from: " + locationTimer.toString());
                        stableTicks = 0;
                    } else {
                        SdkLog.debug("TargetView: Location: X: " + location[0] + " , Y: " + location[1] + " , from: " + locationTimer.toString());
                        stableTicks++;
                    }

                    // Written in place so the next poll compares against this reading. The
                    // pre-draw tracking on the main thread keeps anchorPosition to itself.
                    polledPosition[0] = location[0];
                    polledPosition[1] = location[1];
                    if (stableTicks > 3) {
                        Handler uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                buildWalkthrough(layout);
                            }
                        });
                        // Cancelling the timer from inside its own task makes this run the last
                        // one, so each poll builds the walkthrough at most once.
                        stopLocationPolling();
                    }
                }catch (Exception e){
                    SdkLog.error(e.toString());
                }
            }
        };

        locationTimer = new Timer();
        locationTimer.schedule(moveTask, 100, 100);
    }

    @Override
    public boolean onPreDraw() {
        try {
            if (anchorView != null && anchorView instanceof WebView) {
                int[] location = new int[2];
                anchorView.getLocationOnScreen(location);
                if (!Arrays.equals(anchorPosition, location)) {
                    // Shifts the trigger's frame by the anchor's vertical move since the last
                    // pre-draw, e.g. y going from 400 to 380 lifts it 20 px, then records the new
                    // position.
                    RectF elementRect = trigger.getFrame();
                    elementRect.offset(0, location[1] - anchorPosition[1]);
                    updateHighlight(elementRect);
                    anchorPosition = Arrays.copyOf(location, location.length);
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return super.onPreDraw();
    }


    private void stopAndUnsubscribe() {
        removeTooltip();
        stopTimers();

        // Element listening is dropped only for web anchors on a tooltip step whose element is
        // known.
        if (anchorIsWebView && promotion != null && promotion.isWalkthrough()) {
            PromotionFlow walkthroughPromotion = (PromotionFlow) promotion;
            if (walkthroughPromotion.isCurrentStepTooltip()) {
                ElementInfo elementInfo = walkthroughPromotion.getCurrentData().getElementInfo();
                if (elementInfo != null) {
                    JsBridgeManager.getInstance().removeElementListener(elementInfo.getKey(),this);
                }
            }
        }
    }

    private void stopTimers() {
        cancelDismissTimer();
        stopLocationPolling();
    }

    private String resumedView;

    private Timer dismissTimer;

    public void cancelDismissTimer() {
        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }

    private Timer locationTimer;


    public void removeTooltip() {
        // Posted to the main thread because stopAndUnsubscribe can run on the dismiss timer's
        // thread.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (tooltip != null) {
                    SdkLog.debug("tooltip removed");
                    tooltip.hide();
                    tooltip.remove();
                }
            }
        });
    }

    public void stopLocationPolling() {
        // The field is set to null after cancelling, so repeated calls do nothing and a later
        // start creates a fresh Timer.
        if (locationTimer != null) {
            locationTimer.cancel();
            locationTimer = null;
        }
    }

    private long touchDownTime;
    private float touchDownX, touchDownY;
}
