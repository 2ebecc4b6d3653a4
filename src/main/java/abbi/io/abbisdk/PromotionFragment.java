/*
 * Shows one promotion as a full-screen fragment over the app and ties it to its anchor, input
 * focus, the event bus and touch events. create() picks a subclass from the promotion kind;
 * onCreateView() parses the step style, paints the background, starts anchor, focus and touch
 * tracking, registers for bus keys and hands the root to the subclass's addLayer(). Calls to
 * action, timed events, editor actions and a vanished anchor all go through
 * notifyPromotionEvent(), which reports to the PromotionListener and dismisses. dismiss() and
 * onDestroyView() both undo the tracking through releaseAnchor(), and a static flag records
 * whether a promotion is on screen.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class PromotionFragment extends Fragment implements EventBus.BusListener, CtaEvent.CtaListener,
        Tooltip.TooltipListener, Tooltip.TooltipCallback,
        InputFocusWatcher.FocusListener, WMJsBridgeInterface.ElementListener, ViewTreeObserver.OnPreDrawListener,
        TextView.OnEditorActionListener {

    /**
     * Root returned from onCreateView(); tooltips are attached to it as well.
     */
    protected FullScreenLayout rootContainer;

    protected WMPromotionObject promotion;

    /**
     * Static, so it is shared by all instances: set in onCreateView(), cleared on destroy, dismiss
     * and configuration changes, and read through isRunning().
     */
    protected static boolean mIsRunning = false;


    private TouchEventBus.TouchListener mTouchListener;

    private View.OnAttachStateChangeListener attachListener;


    /**
     * Set by create() only for walkthroughs whose host view is a WebView; element position then
     * comes from the JS bridge instead of view geometry.
     */
    protected boolean anchorIsWebView = false;
    /**
     * Mask built by the subclass in applyBackground() when a walkthrough shows a back cover.
     */
    protected PromotionMask maskView;

    protected SpotlightOverlayView promotionView;


    // Keeping the viewstyle for the promotion
    protected ViewStyle promotionStyle;


    /**
     * Element tracked through the JS bridge when the anchor is a WebView.
     */
    protected ElementInfo trigger;


    /**
     * Receives shown, action and removed callbacks; without setListener() the callbacks are
     * skipped.
     */
    public interface PromotionListener {

        void onPromotionShown(PromotionFragment fragment, WMPromotionObject promotion);

        void onPromotionAction(PromotionFragment fragment, WMPromotionObject promotion, String action, long ctaId);

        void onPromotionRemoved(PromotionFragment fragment, WMPromotionObject promotion);
    }

    protected PromotionListener listener;


    protected Tooltip.TooltipView tooltip;
    /**
     * Starts at TOP; setInitialTooltipGravity() may switch it to BOTTOM, and a gravity in the
     * style overrides both.
     */
    protected Tooltip.TooltipGravity tooltipGravity = Tooltip.TooltipGravity.TOP;

    protected boolean enabled = true;

    // tracking of anchor view
    protected View anchorView;
    /**
     * Screen position of the anchor taken when the view is created.
     */
    protected int[] anchorPosition;


    /*
        Create the promotion display.
     */
    public static PromotionFragment create(WMPromotionObject promotion) {
        PromotionFragment fragment = createForPromotion(promotion);
        fragment.promotion = promotion;

        // Only walkthroughs have a host view; the WebView check decides whether onCreateView()
        // tracks the element through the JS bridge.
        if (promotion != null && promotion.isWalkthrough()) {
            fragment.anchorIsWebView = ((PromotionFlow) promotion).getHost().getView() instanceof WebView;
        }

        return fragment;
    }


    @NonNull
    public static PromotionFragment createForPromotion(WMPromotionObject promotion) {

        // The promotion must not be null here. Tooltip steps get the web fragment and other
        // walkthrough steps the native one; non-walkthroughs split into launcher and default.
        boolean isWalkthrough = promotion.isWalkthrough();

        if (isWalkthrough) {
            PromotionFlow flow = ((PromotionFlow) promotion);
            PromotionStep step = flow.getCurrentStep();

            return step.hasTooltip() ? new WalkthroughWebFragment() : new WalkthroughNativeFragment();
        }

        return promotion.isLauncher() ? new LauncherPromotionFragment() : new PromotionFragmentDefault();
    }

    public static boolean isRunning()  {
        return mIsRunning;
    }


    /**
     * onResume()
     * Notifies the listener that the promotion is shown
     */

    @Override
    public void onResume() {

        // Runs on every resume, so the listener may hear onPromotionShown more than once for one
        // fragment.
        super.onResume();

        if (listener != null) {
            listener.onPromotionShown(this, promotion);
        }
    }


    /**
     * onCreateView
     * Set intial configuration for the various promotion types
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default Fragment view is only used as the fallback result when setup throws.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mIsRunning = true;

        try {

            // Without a promotion there is nothing to show; the fragment removes itself and
            // returns no view.
            if (promotion == null)  {
                dismiss(false);
                return null;
            }

            rootContainer = createRootView();

            // A walkthrough is styled by its current step; any other promotion is cast to a step
            // itself.
            PromotionStep promotionCanvas = promotion.isWalkthrough() ? ((PromotionFlow) promotion).getCurrentStep() : (PromotionStep) promotion;
            JSONObject promotionJson = promotionCanvas.getPromotionJson();
            // The field must be set here because applyBackground(), applyGravityConfig() and the
            // tooltip code read promotionStyle rather than a parameter.
            promotionStyle = ViewStyleParser.parseStyle(promotionJson);

            applyBackground(rootContainer, promotionStyle);

            SdkLog.debug("=======PROMOTION - %d - is on screen ==========", promotion.getPromotionId());

            // For WebView anchors the step's element info is handed to the JS bridge, which calls
            // back the ElementListener methods such as onPromotionCompleted(); a failure is logged
            // and setup continues.
            if (anchorIsWebView) {

                try {
                    trigger = ((PromotionFlow) promotion).getCurrentData().getElementInfo();
                    JsBridgeManager.getInstance().trackElement(trigger, this);

                    // Input elements also watch focus, which onFocusChange() turns into step
                    // completion.
                    if (trigger.isInput()) {
                        InputFocusWatcher.addFocusListener(new WeakReference<>(getActivity()), this);
                    }

                } catch (Exception ex) {
                    SdkLog.error(ex.toString());
                }

            }

            if (promotion.isWalkthrough()) {

                PromotionFlow flow = (PromotionFlow) promotion;
                View anchor = flow.getHost().getView();

                StepElement element = flow.getCurrentStep().getElement();

                // Input steps watch focus and get the keyboard set up on the anchor so the user
                // can type at once.
                if (element.isInput()) {
                    InputFocusWatcher.addFocusListener(new WeakReference<>(getActivity()), this);
                    focusInputView(anchor);
                }

                if (anchor != null) {
                    anchorView = anchor;
                    // Position is taken now, before the anchor can move or detach.
                    anchorPosition = ViewUtils.getLocationOnScreen(anchorView);

                    /*
                        adding a listener for anchor detaching
                     */
                    attachAnchorListener(anchor);
                }
            }



        // Configuration changes clear the running flag and PROMOTION_CALL_DISMISS removes the
        // fragment; see onBusEvent().
        EventBus.getInstance().register(this, "walkme.sdk.PROMOTION_CALL_DISMISS", "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");

        // Only skippable steps track touches, so a step whose anchor vanished is skipped on the
        // next change of touch state.
        if (promotion != null && promotion.isWalkthrough() && ((PromotionFlow) promotion).getCurrentStep().getElement().isSkippable()) {
            mTouchListener = new TouchEventBus.TouchListener() {
                @Override
                public void onTouchEvent(MotionEvent event) {

                }

                @Override
                public void onTouchStateChanged(boolean isTouching) {

                    // the anchor is gone when it is detached, hidden or can no longer be found
                    if (promotion != null && promotion.isWalkthrough() && ((PromotionFlow) promotion).getCurrentStep().getElement().isSkippable()
                            && (anchorView == null || anchorView.getWindowVisibility() == View.GONE || getActivity() == null
                            || new ElementCheck(getActivity(), ((PromotionFlow) promotion).getCurrentStep().getElement().getDataHolder(), false, false).find() == null)) {
                        // The step is marked reported, then its own CTA is sent as the action and
                        // the fragment dismisses, moving the flow past the missing anchor.
                        PromotionFlow promotionFlow = (PromotionFlow) promotion;
                        promotionFlow.getCurrentStep().getPromotionEventsData().setReported(true);

                        StepElement stepElement = promotionFlow.getCurrentStep().getElement();
                        notifyPromotionEvent(stepElement.getCtaId(), stepElement.getCta());

                    }
                }
            };
            // Unregistered in releaseAnchor(), which dismiss() and onDestroyView() both call.
            TouchEventBus.getInstance().register(mTouchListener);
        }

        // Subclass hook that fills the root; the launcher posts this to the main thread.
        addLayer(rootContainer, promotionStyle);

        return rootContainer;


        } catch (Exception ex) {

            // On any setup failure the bus is told the promotion is destroyed, and the plain
            // Fragment view is returned instead of the root.
            SdkLog.error("Events.BUS_KEY_PROMOTION_DESTROYED sent from ABPromotionFragment onCreateView method Exception: " + ex.toString());
            Bundle extras = new Bundle();
            extras.putLong("promotion_id", promotion.getPromotionId());
            EventBus.getInstance().post("walkme.sdk.PROMOTION_DESTROYED", extras);

            return v;

        }


    }



    /**
     * Clears the running flag, the focus listener, the bus subscription and the anchor and touch
     * listeners, then announces PROMOTION_DESTROYED with the promotion id. Errors are only logged.
     */
    @Override
    public void onDestroyView() {
        try {
            // Cleared first so isRunning() is false even if a later step throws.
            mIsRunning = false;
            InputFocusWatcher.removeFocusListener(this);
            super.onDestroyView();
            // Bus and anchor listeners are dropped before the destroyed event is posted, so this
            // fragment does not react to its own event.
            EventBus.getInstance().unregister(this);
            releaseAnchor();

            Bundle extras = new Bundle();
            extras.putLong("promotion_id", promotion.getPromotionId());
            EventBus.getInstance().post("walkme.sdk.PROMOTION_DESTROYED", extras);
        } catch (Exception ex) {
            SdkLog.error(ex.toString());
        }
    }

    @Override
    public void onBusEvent(String key, final Bundle extras) {

        try {
            SdkLog.debug("onBroadcastEvent() called with key: %s", key);

            // Here a configuration change only clears the running flag and leaves the fragment in
            // place; LauncherPromotionFragment dismisses instead.
            if (key.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {

                mIsRunning = false;

            } else if (key.equals("walkme.sdk.PROMOTION_CALL_DISMISS")) {

                dismiss(false);
            }
        } catch (Exception ex) {

            SdkLog.error(ex.getMessage());
        }
    }


    @Override
    public void onPromotionReady(ElementInfo element) {

    }

    @Override
    public void onPromotionLoaded(ElementInfo element) {

    }

    @Override
    public void onPromotionCompleted(ElementInfo element) {
        // Reacts only when the bridge reports the element as GONE: the element listener for its
        // key is removed, the fragment fades out, and the listener learns the promotion was
        // removed.
        if (element != null && element.getVisibleState() == View.GONE) {
            JsBridgeManager.getInstance().removeElementListener(element.getKey(), this);
            dismiss(true);

            if (listener != null) {
                listener.onPromotionRemoved(this, promotion);
            }
        }
    }

    @Override
    public void onPromotionDismissed(ElementInfo element) {

    }


    @Override
    public void onPromotionVisibility(boolean isVisible) {

    }


    @Override
    public void onAnchorAttached(View anchor) {

    }


    public void setListener(PromotionListener listener) {
        this.listener = listener;
    }


    /**
     * Called at the end of onCreateView() with the root and the parsed style; subclasses add their
     * content here.
     */
    abstract void addLayer(RelativeLayout rootView, ViewStyle canvasStyle);

    /**
     * Builds the mask view; applyBackground() calls it only for walkthroughs with a back cover.
     */
    abstract PromotionMask createPromotionLayout(ViewStyle canvasStyle);

    @Override
    public void onTimedEvent(long uniqueId, String ctaText, long elapsedForeground) {
        // Any timed event ends the promotion, with its id and text reported as the action.
        notifyPromotionEvent(uniqueId, ctaText);
    }

    private void notifyPromotionEvent(long id, String cta) {
        // Listener errors are swallowed so the dismiss below always runs; each CTA, timed event or
        // completed input thus removes the fragment without animation.
        try {
            if (listener != null) {
                listener.onPromotionAction(this, promotion, cta, id);
            }
        } catch (Exception ex) {
        }
        this.dismiss(false);
    }

    @Override
    public void onCtaClicked(CtaEvent event) {
        notifyPromotionEvent(event.getCtaId(), event.getCta());
    }

    /**
     * Acts only on an EditText. The keyboard is shown only for auto-focus steps, but the
     * editor-action listener is installed either way. When the view's context is not an Activity,
     * the current activity from ConfigManager is used.
     */
    private void focusInputView(View view) {
        try {

            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                EditText inputView = editText;

                PromotionFlow flow = promotion instanceof PromotionFlow ? (PromotionFlow) promotion : null;
                boolean isAutoFocus = flow != null && flow.getCurrentStep().getElement().isAutoFocus();

                if (isAutoFocus) {
                    inputView.requestFocus();
                    Context ctx = inputView.getContext();
                    Activity activity = ctx instanceof Activity ? (Activity) ctx : ConfigManager.getInstance().getCurrentActivity();
                    // The window's soft input mode is set to visible before showSoftInput(); if no
                    // activity is found the catch ends the method before the editor listener is
                    // set.
                    activity.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
                    InputMethodManager imm = (InputMethodManager) AbbiCore.resolveApp().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
                }

                editText.setOnEditorActionListener(this);
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

        try {
            // Only flow promotions get here usefully; for others the cast fails and the catch
            // returns false.
            StepElement element = ((PromotionFlow) promotion).getCurrentStep().getElement();
            if (element.isInput()) {
                boolean isPortrait = ViewUtils.isPortrait(view.getContext());
                // In portrait the keyboard is hidden on done, next or go; in landscape it stays.
                // Every editor action on an input step then completes the step.
                if (isPortrait && (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)) {
                    InputFocusWatcher.hideKeyboard(view);
                }

                showTooltipFromConfig();
            }
        } catch (Exception ignore) {
        }

        // false lets the EditText run its own handling of the action too.
        return false;
    }

    /**
     * Leaving the input of an input step completes the step, like an editor action.
     */
    @Override
    public void onFocusChange(boolean hasFocus) {
        try {
            if (!hasFocus && ((PromotionFlow) promotion).getCurrentStep().getElement().isInput()) {
                showTooltipFromConfig();
            }
        } catch (Exception ignore) {
        }
    }

    protected void showKeyboardForAnchor(View anchor) {
        try {
            // Assumes the walkthrough host view is an EditText; otherwise the cast fails and
            // nothing happens.
            EditText inputView = (EditText) ((PromotionFlow) promotion).getHost().getView();

            inputView.requestFocus();
            inputView.setOnEditorActionListener(this);

            Activity activity = ViewUtils.getActivityFor(inputView);
            if (activity != null) {
                activity.getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
            }

            InputMethodManager imm = (InputMethodManager) AbbiCore.resolveApp().getSystemService(Context.INPUT_METHOD_SERVICE);
            boolean isPortrait = ViewUtils.isPortrait(anchor.getContext());
            // In portrait the keyboard is forced, in landscape only requested implicitly.
            int flags = isPortrait ? InputMethodManager.SHOW_FORCED : InputMethodManager.SHOW_IMPLICIT;

            imm.showSoftInput(inputView, flags);
        } catch (Exception ignore) {
        }
    }

    private FullScreenLayout createRootView() {
        return new FullScreenLayout(getActivity());
    }

    private void attachAnchorListener(View anchor) {
        // The detach listener and the pre-draw listener are both removed again in releaseAnchor().
        if (anchorView != null) {
            attachListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {

                }

                @Override
                public void onViewDetachedFromWindow(View view) {

                    // A detached anchor is handled like a vanished one; see scheduleDismiss().
                    scheduleDismiss(view);
                }
            };
            anchor.addOnAttachStateChangeListener(attachListener);
            anchor.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }

    protected void scheduleDismiss(View fromView) {
        if (fromView != null) {
            // Runs 50 ms later on the view's message queue. Skippable steps report their CTA and
            // dismiss; other promotions only tell the listener the promotion was removed and stay
            // until something dismisses them. Errors are ignored.
            fromView.postDelayed( new Runnable() {
                @Override
                public void run() {
                    try {
                        if (promotion != null && promotion.isWalkthrough() && ((PromotionFlow) promotion).getCurrentStep().getElement().isSkippable()) {
                            StepElement stepElement = ((PromotionFlow) promotion).getCurrentStep().getElement();
                            notifyPromotionEvent(stepElement.getCtaId(), stepElement.getCta());
                        } else {
                            listener.onPromotionRemoved(PromotionFragment.this, promotion);
                        }
                    } catch (Exception ignore) {
                    }

                }
            }, 50);
        }
    }

    @Override
    public boolean onPreDraw() {
        // true lets each frame draw; nothing else is done per frame.
        return true;
    }


    protected boolean isTouchInside(View view, MotionEvent event) {

        if (view == null) {
            return false;
        }
        try {
            // For a WebView the element frame reported by the JS bridge is compared with the raw
            // screen coordinates; other views use their on-screen rectangle. Any error counts as
            // outside.
            if (view instanceof WebView) {
                PromotionFlow flow = (PromotionFlow) promotion;

                RectF bounds = flow.getCurrentData().getElementInfo().getFrame();
                return bounds != null && bounds.contains(event.getRawX(), event.getRawY());
            }

            int[] location = new int[2];
            view.getLocationOnScreen(location);

            // A 200x100 view at screen (40, 300) covers x 40 to 240 and y 300 to 400, so a raw
            // touch at (100, 350) is inside.
            RectF bounds = new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            return bounds.contains(event.getRawX(), event.getRawY());


        } catch (Exception ignore) {}

        return false;
    }



    protected void applyGravityConfig(ViewHighlight highlight) {

        // With no gravity an existing vAlign is kept, else bottom is used; a gravity of top in any
        // case gives top and any other value bottom, so CENTER sets bottom.
        if (TextUtils.isEmpty(promotionStyle.getGravity())) {
            if (!TextUtils.isEmpty(promotionStyle.getVAlign())) {
                return;
            }

            promotionStyle.setVAlign("bottom");

        } else {

            promotionStyle.setVAlign(promotionStyle.getGravity().equalsIgnoreCase("top") ? "top" : "bottom");
        }
    }


    protected void applyBackground(ViewGroup root, ViewStyle ps) {
        // The cover decision reads the field promotionStyle, not ps; in this method
        // WalkthroughWebFragment never gets a mask or coloured cover.
        boolean useMask = promotionStyle.isBackCoverShown() && !(this instanceof WalkthroughWebFragment);

        // Walkthroughs with a cover get a PromotionMask; others get the cover colour, or
        // transparent when no cover is shown.
        if (useMask && promotion.isWalkthrough()) {

            maskView = createPromotionLayout(ps);
            ViewUtils.applyMaskStyle(root, maskView);

        } else {
            root.setBackgroundColor(useMask ? calculateBackground(ps) : Color.TRANSPARENT);
        }


        if (promotion.isWalkthrough()) {

            PromotionFlow flow = (PromotionFlow) promotion;
            applyGravityConfig(flow.getHost());
        }

    }

    private int calculateBackground(ViewStyle ps) {
        if (ps.getBackCoverColor() != null) {

            try {
                // The parsed colour and opacity are combined by ViewUtils.applyAlpha(); a bad
                // colour or a missing or non-numeric opacity falls back to the default.
                int color = Color.parseColor(ps.getBackCoverColor());
                float factor = Float.parseFloat(ps.getBackCoverOpacity());

                color = ViewUtils.applyAlpha(color, factor);

                return color;
            } catch (Exception e) {
                return Defaults.DEFAULT_BACKGROUND;
            }
        }

        return Defaults.DEFAULT_BACKGROUND;
    }

    private void applyMaskBackground(final RelativeLayout maskView, final ViewStyle ps) {

        // Posted to the main looper so the view changes happen on the UI thread even when called
        // from another thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                int backgroundColor = ps != null ? calculateBackground(ps) : Defaults.DEFAULT_BACKGROUND;

                // Only walkthroughs are touched. The colour is set first; with a cover a new mask
                // replaces the field, otherwise the mask from applyBackground(), if any, is
                // styled.
                if (promotion.isWalkthrough()) {
                    maskView.setBackgroundColor(backgroundColor);
                    if (ps != null) {
                        if (ps.isBackCoverShown()) {
                            PromotionMask promotionMask = createPromotionLayout(ps);
                            PromotionFragment.this.maskView = promotionMask;
                        }
                    }
                    ViewUtils.applyMaskStyle(maskView, PromotionFragment.this.maskView);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    protected SpotlightOverlayView createPromotionView() {
        return PromotionViewFactory.createPromotionView(getActivity(), promotion, promotionStyle, this);
    }

    protected boolean canShowPromotion(SpotlightOverlayView promotionView) {
        // A missing view, a non-full-screen view in landscape and a view reporting a failed build
        // are each logged and nothing is added.
        if (promotionView == null) {
            SdkLog.debug("onCreateView() stopped. promotion is null.");
            return false;
        } else if (!ViewUtils.isPortrait(getActivity()) && !promotionView.isFullScreen()) {
            SdkLog.debug("onCreateView() stopped. promotions isn't supported in landscape (screen currently in landscape).");
            return false;
        } else if (!promotionView.getCreatedSuccessfully()) {
            SdkLog.debug("onCreateView() stopped. %s returned false.", "promotionView.getCreatedSuccessfully()");
            return false;
        }
        return true;
    }

    private void addPromotionContent(SpotlightOverlayView spotlightView, ViewStyle ps) {
        // A close button is added only for expanded styles (and only when its image loaded).
        CtaImageView closeButton = ps.isCloseButtonShown() ? ComponentViewFactory.createCloseButton(promotion, this) : null;
        if (closeButton != null) {
            spotlightView.addView(closeButton);
        }
    }


    protected void addPromotionView(RelativeLayout rootView, ViewStyle canvasStyle) {
        // The background is applied again here on the root given by the subclass.
        applyBackground(rootView, canvasStyle);

        promotionView = createPromotionView();
        if (!canShowPromotion(promotionView)) {
            return;
        }

        // promotionStyle, not canvasStyle, decides whether a close button is added.
        addPromotionContent(promotionView, promotionStyle);

        rootView.addView(promotionView);
    }


    protected void showTooltipFromConfig() {
        try {
            // Reports the current step's CTA and dismisses, which completes the step; no tooltip
            // is built. Non-flow promotions fail the cast and nothing happens.
            PromotionFlow flow = ((PromotionFlow) promotion);
            StepElement stepElement = flow.getCurrentStep().getElement();
            notifyPromotionEvent(stepElement.getCtaId(), stepElement.getCta());
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onTooltipShown(Tooltip.TooltipView tooltipView) {

        SdkLog.debug("TargetView: onTooltipShown callback");
    }

    @Override
    public void onTooltipClosed(Tooltip.TooltipView tooltipView, boolean fromUser, boolean containerExit) {
        SdkLog.info("Tooltip was closed");
        // Closing the tooltip calls PromotionManager.dismissAll() rather than dismissing only this
        // fragment.
        PromotionManager.getInstance().dismissAll();
    }

    @Override
    public void onTooltipHidden(Tooltip.TooltipView tooltipView) {
        SdkLog.debug("TargetView: onTooltipHidden callback");
    }

    @Override
    public void onTooltipFailed(Tooltip.TooltipView tooltipView) {
        SdkLog.error("TargetView: onTooltipFailed callback");
    }

    protected void buildWalkthrough(RelativeLayout root) {

        try {


            // A null style is passed; applyBackground() reads the cover flag from promotionStyle.
            applyBackground(root, null);

            PromotionFlow flow = (PromotionFlow) promotion;

            // for all components
            for (OverlayComponent component : flow.getCurrentStep().getComponents()) {

                // Each component names a canvas of the current step, whose style is parsed per
                // component; an exception in any component stops the remaining ones.
                PromotionStep step = flow.getCurrentStep();
                int canvasId = component.getCanvasId();

                WidgetGroup canvas = step.getCanvas().get(canvasId);
                ViewStyle ps = ViewStyleParser.parseStyle(canvas.getStyle());

                // Tooltip components build a tooltip, mask components repaint the background and
                // mask, promotion components add a spotlight view; other types are skipped.
                switch (component.getType()) {
                    case COMPONENT_TYPE_TOOLTIP:

                        showTooltipComponent(step, canvasId);

                        break;

                    case COMPONENT_TYPE_MASK:

                        applyMaskBackground(root, ps);

                        break;

                    case COMPONENT_TYPE_PROMOTION:


                        addPromotionLayer(root, ps);

                        break;


                }

            }

        } catch (Exception ex) {
            SdkLog.error(ex.toString());
        }
    }

    private void addPromotionLayer(RelativeLayout root, ViewStyle ps) {

        SpotlightOverlayView promotionView = createPromotionView();

        if (!canShowPromotion(promotionView)) {
            return;
        }

        addPromotionContent(promotionView, ps);

        root.addView(promotionView);

    }

    private void showTooltipComponent(PromotionStep step, int canvasId) {

        promotionStyle.setBackCoverShown("false");

        SpotlightOverlayView overlayView = null;

        WidgetGroup canvas = step.getCanvas().get(canvasId);
        Widget tooltipWidget = null;

        // A complex canvas gets a full overlay view and its first text widget; a simple canvas
        // uses its first widget, and an empty one throws into the caller's catch.
        final boolean isOverlayView = canvas.isComplex();
        if (isOverlayView) {
            overlayView = createPromotionView();

            for (Widget widget : canvas.getWidgets()) {
                if (widget.getType().equals("text")) {
                    tooltipWidget = widget;
                    break;
                }
            }

        } else {
            tooltipWidget = canvas.getWidgets().get(0);
        }

        // Gravity is chosen before showTooltipWithText(), which can still override it from the
        // style.
        setInitialTooltipGravity();

        showTooltipWithText(canvas.getStyle(), tooltipWidget, overlayView);
    }

    private void setInitialTooltipGravity() {
        final PromotionFlow flow = (PromotionFlow)promotion;

        int[] stepLocation = flow.getTargetLocation();

        // Least distance needed to keep TOP gravity; a shown tooltip with a positive offset
        // replaces the default.
        int minDiff = 177;

        if (tooltip != null && tooltip.getOffset() > 0) {
            minDiff = tooltip.getOffset();
        }

        if (flow.hasScroll()) {
            int[] scrollLocation = flow.getScrollLocation();

            // With scrolling, TOP stays when the target lies at least minDiff below the scroll
            // position: scroll y 100 and step y 400 differ by -300, so TOP is kept; step y 200
            // gives -100 and the gravity turns BOTTOM.
            if (Math.abs(scrollLocation[1] - stepLocation[1]) >= minDiff && (scrollLocation[1] - stepLocation[1] <= 0)) {
                return;
            }
        } else {
            // Without scrolling, landscape leaves the gravity unchanged.
            if (!ContentDecoder.isPortraitOrientation(getActivity())) {
                return;
            }

            ViewGroup content = ViewUtils.getContentView(getActivity());
            // The reference height is the content view height, then the support action bar height,
            // then 56 dp when both are zero or unavailable.
            int height = content != null ? content.getHeight() : 0;

            if (height == 0) {
                try {
                    android.support.v7.app.ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

                    height = supportActionBar.getHeight();
                } catch (Throwable t) {
                    SdkLog.error("setInitialTooltipGravity: Type cast exception: " + t);
                }
            }

            if (height == 0) {
                height = ViewUtils.dpToPx(getActivity(), 56);
            }

            // Step y 300 and reference height 100 leave 200, at least 177, so TOP stays; step y
            // 250 leaves 150 and switches to BOTTOM.
            if (stepLocation[1] - height >= minDiff) {
                return;
            }
        }


        // This method only ever switches to BOTTOM; it never sets TOP back.
        tooltipGravity = Tooltip.TooltipGravity.BOTTOM;
    }


    private void showTooltipWithText(JSONObject canvasStyle, Widget tooltipWidget, SpotlightOverlayView overlayView) {
        final boolean isOverlayView = overlayView != null;

        // Overlay tooltips pass no text; only simple canvases pass the widget's text.
        final String text = isOverlayView ? null : tooltipWidget.getText();


        Activity context = ConfigManager.getInstance().getCurrentActivity();

        // A throwaway view of the widget is built only to borrow its typeface; non-text views give
        // none.
        View dummyView = ComponentViewFactory.createView(context, promotion, tooltipWidget, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT), true, null);

        Typeface typeface = dummyView instanceof TextView ? ((TextView) dummyView).getTypeface() : null;
        try {

            ViewStyle style = ViewStyleParser.parseStyle(tooltipWidget.getStyle());
            ViewStyle canvasStyleObj = ViewStyleParser.parseStyle(canvasStyle);

            // Each value prefers the widget style and uses the canvas style only when the widget's
            // is zero or null: widget radius 0 and canvas radius 80 give offset 80 and offsetY 60,
            // while widget radius 80 keeps 80.
            final int offset = (style.getBorderRadius() == 0 && canvasStyleObj.getBorderRadius() != 0) ? canvasStyleObj.getBorderRadius() : style.getBorderRadius();
            // only an offset taken from the canvas style is capped
            final int offsetY = style.getBorderRadius() == 0 && offset > 60 ? 60 : offset;

            int fontSize = (style.getFontSize() == 0 && canvasStyleObj.getFontSize() != 0) ? canvasStyleObj.getFontSize() : style.getFontSize();


            // font receives the background colour and verticalAlign the text colour, each with the
            // same widget-then-canvas fallback, and they reach setFont() and setVAlign().
            String font = style.getBackgroundColor() == null && canvasStyleObj.getBackgroundColor() != null ? canvasStyleObj.getBackgroundColor() : style.getBackgroundColor();
            String verticalAlign = style.getColor() == null && canvasStyleObj.getColor() != null ? canvasStyleObj.getColor() : style.getColor();
            final String _font = font;
            final String _verticalAlign = verticalAlign;

            final int _fontSize = fontSize;

            String caption = promotionStyle.getGravity();

            if (!TextUtils.isEmpty(caption)) {
                // A style gravity overrides the computed one; a value naming no TooltipGravity
                // constant makes valueOf() throw, and the catch logs it without showing a tooltip.
                tooltipGravity = Tooltip.TooltipGravity.valueOf(caption.toUpperCase());
            }

            showTooltipOnUiThread(isOverlayView, text, offsetY, _font, _fontSize, _verticalAlign, overlayView, typeface, promotionStyle.getOffsetX());

        } catch (Exception ex) {
            SdkLog.error(ex.toString());
        }
    }

    private void showTooltipOnUiThread(final boolean isOverlayView, final String text, final int offsetY, final String font, final int fontSize, final String verticalAlign, final SpotlightOverlayView overlayView, final Typeface typeface, final Integer minWidth) {
        // Does nothing once the fragment has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    PromotionFlow flow = (PromotionFlow) promotion;

                    View anchor = flow.getHost().getView();

                    // A WebView is never used as the anchor view; the element frame from the JS
                    // bridge supplies the bounds instead.
                    anchor = anchor instanceof WebView ? null : anchor;

                    Rect b = null;

                    if (anchorIsWebView && flow.isCurrentStepTooltip() && flow.getCurrentData().getElementInfo() != null
                            && flow.getCurrentData().getElementInfo().getFrame() != null) {

                        RectF r = flow.getCurrentData().getElementInfo().getFrame();
                        b = new Rect();
                        // The bridge frame is rounded to whole pixels; native anchors use their
                        // view bounds, and with neither the bounds stay null.
                        r.round(b);

                    } else if (anchor != null) {
                        b = ViewUtils.getViewBounds(anchor);
                    }


                    // Kept in the field so setInitialTooltipGravity() can reuse its offset; this
                    // fragment receives its callbacks.
                    tooltip = Tooltip.create(getActivity(), new Tooltip.TooltipBuilder(101)

                            .setView(isOverlayView ? overlayView : null, true)
                            .setAnchor(anchor, tooltipGravity, minWidth)
                            .setBounds(b)
                            .setAnimator(new Tooltip.TooltipAnimator().setFade(true, true), 0)
                            .setModal(false).setFlow(flow)
                            .setText(text)
                            .setTypeface(typeface)
                            .setOffsetY(offsetY)
                            .setFontSize(fontSize)
                            .setVAlign(verticalAlign)
                            .setFont(font)
                            .setDuration(300)
                            .setDismissOnTouch(true)
                            .setContainerWidth(flow.getHost().getContainerWidth())
                            .setDelay(400)
                            .setCallback(PromotionFragment.this)
                            .setListener(PromotionFragment.this).build());

                    tooltip.attachTo(rootContainer);
                }

            });
        }

    }


    public void dismiss(boolean animated) {

        try {

            // Anchor, touch and attach listeners are released even when the activity is gone and
            // no transaction is made.
            releaseAnchor();
            // Remove promotion fragment only if activity not finishing or have been destroyed
            if (!getActivity().isFinishing() && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed())) {

                // Removal through a transaction leads to onDestroyView();
                // commitAllowingStateLoss() lets it go through after the activity has saved its
                // state.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (animated) {
                    // Animated dismissals fade using the platform's fade animators.
                    ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                }

                ft.remove(PromotionFragment.this);

                ft.commitAllowingStateLoss();


            }
            // Cleared also when the activity is finishing and no transaction was made.
            mIsRunning = false;
        } catch (Exception ex) {
            SdkLog.error("onBroadcastEvent() trying to remove promotion error: %s", ex.getMessage());
        }
    }

    private void releaseAnchor() {

        // Repeated calls do nothing further, since every reference is nulled after removal;
        // dismiss() and onDestroyView() both call this.
        if (anchorView != null) {
            if (attachListener != null) {
                anchorView.removeOnAttachStateChangeListener(attachListener);
            }

            anchorView.getViewTreeObserver().removeOnPreDrawListener(this);
        }

        attachListener = null;
        anchorView = null;

        if (mTouchListener != null) {
            TouchEventBus.getInstance().unregister(mTouchListener);
            mTouchListener = null;
        }
    }






}
