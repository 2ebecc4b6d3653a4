/*
 * A walkthrough fragment for native host views. It masks the target element, keeps the mask and
 * overlay in step with layout and scrolling, and decides what a touch on the mask does. The
 * superclass drives the flow through addLayer, createPromotionView and the onPromotion callbacks.
 * Here createPromotionView keeps a weak reference to the overlay and registers onGlobalLayout,
 * which onDestroy unregisters. onGlobalLayout places the overlay above the keyboard and away from
 * the target, onPreDraw and onResume refresh the mask frame, and onTouch routes ACTION_DOWN events
 * through handleTargetTouch.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class WalkthroughNativeFragment extends PromotionFragment implements View.OnTouchListener,ViewTreeObserver.OnGlobalLayoutListener {

    @Override
    protected void addLayer(final RelativeLayout layer, final ViewStyle style) {
        // Posting to the main looper runs buildWalkthrough on the UI thread, whatever thread
        // called addLayer.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                buildWalkthrough(layer);
            }
        });
    }

    //region Init

    @Override
    protected SpotlightOverlayView createPromotionView() {
        SpotlightOverlayView view = super.createPromotionView();
        // A weak reference lets the overlay be collected once the view tree drops it, so later
        // callbacks check get() for null.
        overlayRef = new WeakReference<>(view);
        overlayRef.get().getViewTreeObserver().addOnGlobalLayoutListener(this);
        return view;
    }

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

        try {
            // Moves the mask's cutout to the element's frame and stores the element on the current
            // step data, where onGlobalLayout and onPreDraw read it back for web hosts. Any
            // failure is only logged.
            this.maskView.updateFrame(element.getFrame());
            ((PromotionFlow) promotion).getCurrentData().setElementInfo(element);
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    @Override
    public void onPromotionLoaded(ElementInfo element) {
        super.onPromotionLoaded(element);
        // Once the element has loaded, this fragment stops listening for its updates.
        JsBridgeManager.getInstance().removeElementListener(element.getKey(), this);
    }

    /**
     * Promotion was shown on screen.
     */
    @Override
    public void onPromotionVisibility(boolean visible) {
        super.onPromotionVisibility(visible);

        // if is input step
        if (!enabled && !visible && ((PromotionFlow) promotion).getCurrentStep().getElement().isInput()) {
            showTooltipFromConfig();
        }

        if (visible)
            enabled = false;
    }

    /**
     * in case of step with no tooltip or/and input
     */
    @Override
    protected void showTooltipFromConfig() {
        try {
            // Detaches the mask's touch handler first so taps stop routing through onTouch once
            // the tooltip is up. A failure here is ignored so the tooltip still shows.
            rootContainer.setOnTouchListener(null);
        } catch (Exception e) {

        }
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
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater,container,savedInstanceState);
        if ( view == null )
            return null;
        view.setOnTouchListener(this);

        // move view to maintain elevation over web view.
        ViewCompat.setTranslationZ(rootContainer, 1);
        return view;
    }
    @Override
    public void onDestroy() {
        // Removes the layout listener that createPromotionView added, if the overlay still exists,
        // so it does not fire after the fragment is destroyed.
        if ( overlayRef != null && overlayRef.get() != null )
            overlayRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        try {
            if (overlayRef.get() == null)
                return;
            Activity activity = ConfigManager.getInstance().getCurrentActivity();
            int statusbarHeight = 0;
            if (activity!=null) {
                statusbarHeight = ViewUtils.getStatusBarHeight(activity);
                View content = activity.getWindow().findViewById(android.R.id.content); // tring to adjust the overlay size to activity size
                int top = content.getTop();
                // statusbarHeight becomes a vertical offset. It stays the status bar height unless
                // the content view starts at or below the bar, in which case it becomes the gap
                // between them: bar 63 and content top 63 give 0, and content top 200 gives 137.
                if (top >= statusbarHeight) statusbarHeight = top - statusbarHeight;

            }

            // locate overlay above keyboard (if needed)
            boolean removeOnGlobalListener = true;
            // Input steps and EditText hosts keep the listener registered, so the overlay is
            // placed again on every layout change.
            if (((PromotionFlow) promotion).getCurrentData().isInput() || ((PromotionFlow) promotion).getHost().getView() instanceof EditText) {
                removeOnGlobalListener = false;

                if (promotionStyle.getVAlign().equals("bottom")) {
                    Rect rect = new Rect();
                    overlayRef.get().getRootView().getWindowVisibleDisplayFrame(rect);
                    // Pins a bottom-aligned overlay to the bottom of the visible frame, e.g. frame
                    // top 0, frame bottom 1200, overlay height 300 and offset 0 give y = 900.
                    overlayRef.get().setY(rect.bottom - rect.top - overlayRef.get().getHeight()+ statusbarHeight);
                }
            }

            // If overlay off-screen bring it to screen
            Rect overlayBounds = new Rect();
            overlayRef.get().getGlobalVisibleRect(overlayBounds);
            // An overlay whose visible rect starts above the screen is moved down to the status
            // bar offset.
            if (overlayBounds.top < 0) {
                overlayRef.get().setY(statusbarHeight);
            }


            // If Brush overlaps Overlay move overlay
            Rect targetBounds = new Rect();
            if (((PromotionFlow) promotion).getHost().getView() instanceof WebView) {
                RectF elementRect = ((PromotionFlow) promotion).getCurrentData().getElementInfo().getFrame();
                targetBounds = new Rect((int) elementRect.left, (int) elementRect.top, (int) elementRect.right, (int) elementRect.bottom);
            } else {
                ((PromotionFlow) promotion).getHost().getView().getGlobalVisibleRect(targetBounds);
            }
            // Rect.intersect also shrinks overlayBounds to the overlap. On overlap, vAlign "top"
            // becomes "bottom" and any other value becomes "top". A fresh overlay is then built
            // only to get layout params for the new alignment, and those params are copied onto
            // the existing overlay.
            if (overlayBounds.intersect(targetBounds)) {
                String position = promotionStyle.getVAlign().equals("top") ? "bottom" : "top";
                promotionStyle.setVAlign(position);
                promotionStyle.setGravity(position);
                SpotlightOverlayView newView = super.createPromotionView();
                overlayRef.get().setLayoutParams(newView.getLayoutParams());
            }

            // For other steps the listener is dropped after this pass, so the overlay is placed
            // only once.
            if (removeOnGlobalListener)
                overlayRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }

    @Override
    public boolean onPreDraw() {
        try {
            if (anchorView == null)
                return super.onPreDraw();
            int[] location = ViewUtils.getLocationOnScreen(anchorView);

            // Acts only when the anchor has moved since the last pre-draw. For a web host the
            // element frame shifts by the anchor's vertical move, e.g. anchor y going from 300 to
            // 250 moves the frame up 50. For a native host, an invalid mask schedules a dismiss.
            if (!Arrays.equals(anchorPosition,location)) {
                if (anchorView instanceof WebView) {
                    RectF elementRect = ((PromotionFlow) promotion).getCurrentData().getElementInfo().getFrame();
                    elementRect.offset(0, location[1] - anchorPosition[1]);
                    if (maskView != null )
                        maskView.updateFrame(elementRect);
                } else if (maskView != null && !maskView.isValid()) {
                    scheduleDismiss(anchorView);
                }
                anchorPosition = Arrays.copyOf(location,location.length);
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return super.onPreDraw();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (promotion == null || !promotion.isWalkthrough()) {
                return;
            }
            if (trigger != null) {
                // Asks the bridge for the trigger's current frame asynchronously and moves the
                // mask only when that frame differs from the stored one.
                JsBridgeManager.getInstance().getElementFrame(trigger.getKey(), new JsBridgeManager.ResultCallback<RectF>() {
                    @Override
                    public void onResult(RectF rect) {
                        if (!trigger.getFrame().equals(rect)) {
                            trigger.setFrame(rect);
                            maskView.updateFrame(rect);
                        }
                    }
                });
            }
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    //region Handle touch
    private boolean handleTargetTouch(View view ,MotionEvent motionEvent) {

        PromotionFlow walkthroughPromotion = (PromotionFlow) promotion;

        if (isTouchInside(walkthroughPromotion.getHost().getView(),motionEvent)) {
            // Inside the target, a highlight step shows the tooltip and consumes the touch, and an
            // input element on a non-tooltip step opens the keyboard and consumes it. Otherwise
            // the tooltip is shown, except on a tooltip step with input data, and the touch is
            // left unconsumed.
            if (walkthroughPromotion.getCurrentStep().isHighlight()) {
                showTooltipFromConfig();
                return true;
            }
            if (!walkthroughPromotion.isCurrentStepTooltip() && walkthroughPromotion.getCurrentStep().getElement().isInput()) {
                showKeyboardForAnchor(view);
                return true;
            }
            if (walkthroughPromotion.isCurrentStepTooltip() && walkthroughPromotion.getCurrentData().isInput()) return false;
            showTooltipFromConfig();
            return false;
        }
        // Outside the target, the touch is consumed only while a back cover is shown.
        return promotionStyle.isBackCoverShown();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only ACTION_DOWN is handled; later events of the same gesture return false.
        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        return handleTargetTouch(view,motionEvent);
    }


    //endregion

    //region Variables
    private WeakReference<SpotlightOverlayView> overlayRef;
    //endregion
}
