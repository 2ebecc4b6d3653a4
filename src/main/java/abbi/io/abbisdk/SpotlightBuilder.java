/*
 * Builds the on-screen overlay for the current step of a promotion flow around its target view,
 * and later removes it. The constructor measures the target relative to its container and adds
 * either a tooltip layout, with a mask if the step lists one, or a spotlight mask with a separate
 * promotion view; view changes are posted to the main looper. Touch listeners pass touches inside
 * the target through, consume the rest and report target taps, tooltip closes and overlay removal
 * to the SpotlightListener. For an input target, focus loss and the keyboard action count as
 * target clicks instead; removeOverlay undoes what was added.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * This class will manage the creation and the removal of the inapp promotions views on top of the interactive element
 */
public class SpotlightBuilder implements InputFocusWatcher.FocusListener {

    /**
     * The interface Spotlight listener.
     */
    public interface SpotlightListener {
        /**
         * On target clicked.
         */
        void onTargetClicked();

        /**
          * On view removed.
         */
        void onViewRemoved();

        /**
          * On tooltip dismissed.
         */
        void onTooltipDismissed();
    }

    /**
     * Set only when the step has a tooltip component; removeOverlay hides it when present.
     */
    private Tooltip.TooltipView tooltip = null;
    private SpotlightListener listener = null;
    private PromotionFlow walkThrough = null;
    /**
     * True when the target is an EditText and the step element is an input; then the keyboard
     * action and focus loss advance the step, and target taps on the overlay are not acted on.
     */
    private boolean editTextMode = false;
    /**
     * The edit-text target whose keyboard action listener removeOverlay clears.
     */
    private EditText editText = null;
    /**
     * Starts true so the first focus loss is skipped on the spotlight path; addTooltipOverlay
     * clears it, so with a tooltip the first loss already counts.
     */
    private boolean ignoreFocusLoss = true;

    /**
     * Instantiates a new Spotlight builder.
     *
     * @param walkthroughPromotion the walkthrough promotion
     * @param targetView           the target view
     * @param listener             listener to listen to action on inapps interactive elements (tooltip or spotlight)
     */
    public SpotlightBuilder(final PromotionFlow walkthroughPromotion, final View targetView,
                            SpotlightListener listener) {
        try {
            walkThrough = walkthroughPromotion;
            this.listener = listener;

            StepElement element = walkThrough.getCurrentStep().getElement();
            // Both conditions are needed: an EditText whose element is not marked as input is
            // handled like any other tap target.
            editTextMode = targetView instanceof EditText && element.isInput();

            // Edit text mode: listen to focus changes and to the keyboard action.
            if(editTextMode) {
                // The focus listener is registered for the current activity before any overlay is
                // built; removeOverlay unregisters it.
                InputFocusWatcher.addFocusListener(new WeakReference<Activity>(ConfigManager.getInstance().getCurrentActivity()), this);

                editText = (EditText) targetView;
                editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        //This will listen to the next button press from the keyboard when in edit text mode.
                        SpotlightBuilder.this.listener.onTargetClicked();
                        // Returning false leaves the keyboard action unconsumed, so the field's
                        // default handling of it still runs after the step is told.
                        return false;
                    }
                });

                if(element.isAutoFocus()) {
                    targetView.requestFocus();
                }
            }

            View parentContainer = ViewUtils.getRootContainer();
            // When no root container is found, or it is not a ViewGroup, nothing is drawn and the
            // constructor returns without an error.
            if(parentContainer != null && parentContainer instanceof ViewGroup) {
                ViewGroup rootView = (ViewGroup) parentContainer;

                // Target rect relative to the container's position in the window.
                View containerView = ViewUtils.getContainerView(targetView);
                int[] containerLocation = new int[2];
                containerView.getLocationInWindow(containerLocation);
                Rect viewRect = new Rect();
                targetView.getGlobalVisibleRect(viewRect);

                // Example: a visible rect of (100, 300, 400, 400) in a container located at (0,
                // 80) in the window becomes (100, 220, 400, 320), the frame the mask and tooltip
                // are drawn in.
                viewRect.left = viewRect.left - containerLocation[0];
                viewRect.right = viewRect.right - containerLocation[0];
                viewRect.top = viewRect.top - containerLocation[1];
                viewRect.bottom = viewRect.bottom - containerLocation[1];

                // Overlay views are built with the application context of the current activity,
                // while the tooltip and promotion views below use the activity itself.
                final Context context = ConfigManager.getInstance().getCurrentActivity().getApplicationContext();

                // A tooltip step draws a mask only if it lists a mask component; the spotlight
                // path always draws a mask together with a promotion view.
                if(walkthroughPromotion.getCurrentStep().hasTooltip()) {
                    addTooltipOverlay(context, walkthroughPromotion, viewRect, rootView, containerView);
                } else {
                    addSpotlightOverlay(context, viewRect, containerView, rootView, walkthroughPromotion);
                }
            }
        } catch (Exception e) {
            // Any exception while building is only logged; views already posted for adding stay in
            // place.
            SdkLog.error("error: " + e.getMessage());
        }
    }

    /**
     * Adding an inapp tooltip view, with a mask over the target if the step has one. After adding the
     * tooltip view this listener will listen to touches on the target and to the tooltip being hidden.
     *
     * @param context         app/activity context
     * @param walkThrough     the walkthrough promotion
     * @param viewRect        View rect that represents the target rect
     * @param parentContainer the root view the layout is added to
     * @param containerView   the target's container view
     */
    private void addTooltipOverlay(final Context context, final PromotionFlow walkThrough, Rect viewRect,
                                   final ViewGroup parentContainer, View containerView) {

        try {
            // The first focus loss is not ignored once a tooltip is added.
            ignoreFocusLoss = false;

            final PromotionStep currentStep = walkThrough.getCurrentStep();

            // Tooltip layout params
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(containerView.getWidth(), containerView.getHeight());

            // Tooltip layout.
            final RelativeLayout layout = new RelativeLayout(context);
            // The layout takes the container's size so the mask, whose rect is relative to the
            // container, lines up with the target.
            layout.setLayoutParams(lp);
            // This tag is what removeOverlay looks for among the root's children; both overlay
            // kinds carry it.
            layout.setTag("WM_SPOTLIGHT");

            // Components are handled in their listed order, so a mask runnable is posted before
            // the one that attaches the tooltip.
            for (OverlayComponent component : currentStep.getComponents()) {

                if(component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_MASK) {
                    final SpotlightView spotlightView = new SpotlightView(context, viewRect, containerView.getWidth(), containerView.getHeight(),
                            ViewStyleParser.parseStyle(currentStep.getMaskJson()), true);

                    // The mask is added and faded in on the main looper; until that runs the
                    // layout has no child and the touch listener below consumes every touch.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Add the mask layout.
                            layout.addView(spotlightView, lp);
                            // fade in
                            spotlightView.fadeIn();
                        }
                    });

                    // A touch is let through only when it falls inside the mask's target rect, in
                    // coordinates local to the layout; any other touch returns true and is
                    // swallowed, blocking the app behind the overlay.
                    layout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View container, MotionEvent ev) {
                            if (container instanceof ViewGroup) {

                                ViewGroup containerView = (ViewGroup) container;
                                // The mask is child 0 because its runnable is posted before the
                                // layout is given the tooltip.
                                View overlayContainer = containerView.getChildAt(0);
                                if (overlayContainer != null && overlayContainer instanceof SpotlightView) {
                                    SpotlightView overlay = (SpotlightView) overlayContainer;

                                    if(overlay.getRect().contains((int)ev.getX(), (int)ev.getY())) {
                                        return false;
                                    }
                                }
                            }
                            return true;
                        }
                    });
                }

                if(component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_TOOLTIP) {

                    final int canvasId = component.getCanvasId();
                    // The component's canvas id picks its widget group out of the step's canvas.
                    final WidgetGroup componentData = currentStep.getCanvas().get(canvasId);

                    Widget textWidget = null;

                    // A complex component uses its first "text" widget. If there is none, textWidget stays
                    // null and the exception from textWidget.getStyle() below ends this method through the
                    // catch.
                    if (componentData.isComplex()) {
                        for (Widget widget : componentData.getWidgets()) {
                            if (widget.getType().equals("text")) {
                                textWidget = widget;
                                break;
                            }
                        }
                    } else {
                        // A simple component uses its first widget whatever its type; an empty
                        // widget list throws into the catch and no tooltip is added.
                        textWidget = componentData.getWidgets().get(0);
                    }

                    RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    // The widget's view is only created to read its typeface.
                    final View fontView = ComponentViewFactory.createView(ConfigManager.getInstance().getCurrentActivity(), walkThrough, textWidget, lparams, true, null);

                    Typeface typeface = null;
                    // A widget whose view is not a TextView leaves the typeface null.
                    if(fontView instanceof TextView) {
                        TextView textView = (TextView)fontView;
                        typeface = textView.getTypeface();
                    }

                    final ViewStyle widgetStyle = ViewStyleParser.parseStyle(textWidget.getStyle());
                    ViewStyle componentStyle = ViewStyleParser.parseStyle(componentData.getStyle());


                    // The vertical offset is the widget's border radius; only when that is zero
                    // does it fall back to the component's, capped at DISTANCE_FROM_TARGET.
                    // Example: widget 0 and component 90 give 60, widget 0 and component 24 give
                    // 24, widget 30 gives 30 whatever the component has.
                    int offsetY = widgetStyle.getBorderRadius();

                    if (offsetY == 0 && componentStyle.getBorderRadius() != 0) {
                        offsetY = componentStyle.getBorderRadius();

                        final int DISTANCE_FROM_TARGET = 60;
                        if (offsetY > DISTANCE_FROM_TARGET) {
                            offsetY = DISTANCE_FROM_TARGET;
                        }
                    }

                    // Zero counts as unset, so the component's font size is used only when the
                    // widget's is 0.
                    int fontSize = widgetStyle.getFontSize();
                    if(fontSize == 0 && componentStyle.getFontSize() != 0) {
                        fontSize = componentStyle.getFontSize();
                    }

                    // fontName comes from the styles' background color values, widget first and
                    // then component; here null, not zero, marks a value as unset.
                    String fontName = widgetStyle.getBackgroundColor();
                    if(fontName == null && componentStyle.getBackgroundColor() != null) {
                        fontName = componentStyle.getBackgroundColor();
                    }

                    // verticalAlign comes from the styles' color values, in the same
                    // widget-then-component order.
                    String verticalAlign = widgetStyle.getColor();
                    if(verticalAlign == null && componentStyle.getColor() != null) {
                        verticalAlign = componentStyle.getColor();
                    }

                    // Gravity defaults to TOP; otherwise the component's gravity string is
                    // upper-cased and matched by constant name, e.g. "left" is looked up as LEFT,
                    // and a string with no matching constant throws into the catch so no tooltip
                    // is added.
                    Tooltip.TooltipGravity gravity = Tooltip.TooltipGravity.TOP;
                    String pos = componentStyle.getGravity();
                    if (!TextUtils.isEmpty(pos)) {
                        gravity = Tooltip.TooltipGravity.valueOf(pos.toUpperCase());
                    }

                    // A modal tooltip bounded by the target rect, without an arrow, fading in and
                    // out, dismissed on touch and shown after a 400 ms delay.
                    this.tooltip = Tooltip.create(ConfigManager.getInstance().getCurrentActivity(),
                            new Tooltip.TooltipBuilder(101)
                                    .setDismissOnTouch(true)
                                    .setAnchor(null, gravity, componentStyle.getOffsetX())
                                    .setBounds(viewRect)
                                    .setAnimator(
                                            new Tooltip.TooltipAnimator().setFade(true, true),
                                            0
                                    )
                                    .setShowArrow(false)
                                    .setFlow(walkThrough)
                                    .setText(textWidget.getText())
                                    .setTypeface(typeface)
                                    .setOffsetY(offsetY)
                                    .setFontSize(fontSize)
                                    .setVAlign(verticalAlign)
                                    .setFont(fontName)
                                    .setDuration(300)
                                    .setModal(true)
                                    .setCallback(new Tooltip.TooltipCallback() {
                                        @Override
                                        public void onTooltipShown(Tooltip.TooltipView tooltipView) {
                                        }

                                        @Override
                                        public void onTooltipClosed(Tooltip.TooltipView tooltipView, boolean fromUser, boolean containerExit) {
                                            // Closing the tooltip reports the dismissal and then
                                            // has PromotionManager dismiss all promotions, not
                                            // only this step's overlay.
                                            SpotlightBuilder.this.listener.onTooltipDismissed();
                                            PromotionManager.getInstance().dismissAll();
                                        }

                                        @Override
                                        public void onTooltipHidden(Tooltip.TooltipView tooltipView) {
                                        }

                                        @Override
                                        public void onTooltipFailed(Tooltip.TooltipView tooltipView) {
                                        }
                                    })
                                    .setDelay(400)
                                    .build()
                    );
                }
            }

            // Adding the layout to the root and attaching the tooltip share one main-looper
            // runnable, queued after any mask runnable, so the layout is in the hierarchy when the
            // tooltip attaches.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    parentContainer.addView(layout);
                    tooltip.attachTo(layout);
                }
            });

            // In edit-text mode target taps are not watched here; the keyboard action and focus
            // loss take their place.
            if(!editTextMode) {
                this.tooltip.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only ACTION_DOWN is checked. The target's on-screen bounds are read at
                        // touch time from the flow's host view and compared with raw screen
                        // coordinates, so they follow the view if it moved after the overlay was
                        // built.
                        if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            int location[] = new int[2];
                            View targetView = walkThrough.getHost().getView();
                            targetView.getLocationOnScreen(location);

                            RectF targetRect = new RectF(location[0], location[1], location[0] + targetView.getWidth(),
                                    location[1] + targetView.getHeight());

                            boolean contains = targetRect.contains(event.getRawX(), event.getRawY());
                            if(contains) {
                                if(SpotlightBuilder.this.tooltip != null) {
                                    SpotlightBuilder.this.tooltip.hide();
                                    SpotlightBuilder.this.listener.onTargetClicked();
                                }
                            }
                        }
                        // The touch is never consumed here, whether or not it hit the target.
                        return false;
                    }
                });
            }

        } catch (Exception e) {
            SdkLog.error("error on adding tooltip to dialog: " + e.getMessage());
        }
    }

    /**
     * Adding a spotlight mask over the target together with the step's promotion view. Touches
     * inside the target are passed on to the views, all others are consumed.
     *
     * @param context         app/activity context
     * @param viewRect        View rect that represents the target rect
     * @param containerView   the target's container view
     * @param parentContainer the root view the layout is added to
     * @param walkThrough     the walkthrough promotion
     */
    private void addSpotlightOverlay(final Context context, final Rect viewRect, final View containerView,
                                     final ViewGroup parentContainer, final PromotionFlow walkThrough) {
        try {
            final PromotionStep currentStep = walkThrough.getCurrentStep();
            JSONObject maskJson = currentStep.getMaskJson();
            // Without mask JSON the mask is built with a null style and a false flag in place of
            // parsed values.
            final SpotlightView overlayView = new SpotlightView(context, viewRect, containerView.getWidth(),
                    containerView.getHeight(), maskJson != null ? ViewStyleParser.parseStyle(maskJson) : null,
                    maskJson != null ? true : false);

            // Layout params
            final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(containerView.getWidth(), containerView.getHeight());


            // Layout.
            final RelativeLayout layout = new RelativeLayout(context);
            layout.setTag("WM_SPOTLIGHT");

            // On the main looper the mask goes into the layout, the layout into the root, and only
            // then is the mask faded in.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Add the mask layout.
                    layout.addView(overlayView, lp);
                    // Add layout to wrapping view.
                    parentContainer.addView(layout);

                    // fade in
                    overlayView.fadeIn();
                }
            });

            ViewStyle promotionStyle = ViewStyleParser.parseStyle(currentStep.getPromotionJson());
            String pos = promotionStyle.getGravity();
            // Any gravity other than "bottom", case ignored, becomes "top", including a missing
            // one; e.g. "Bottom" gives "bottom" and "center" gives "top".
            if (TextUtils.isEmpty(pos) || !pos.equalsIgnoreCase("bottom")) {
                pos = "top";
            } else {
                pos = "bottom";
            }
            promotionStyle.setVAlign(pos);

            final RelativeLayout promotionLayout =
                    PromotionViewFactory.createPromotionView(ConfigManager.getInstance().getCurrentActivity(), currentStep, promotionStyle, null);

            // Add padding to account for the offset of our wrapper view
            RelativeLayout.LayoutParams promoLayoutParams = (RelativeLayout.LayoutParams) promotionLayout.getLayoutParams();
            // Example: a top margin of 16 with a top offset of 24 becomes 40, while the other
            // margins are kept.
            promoLayoutParams.setMargins(
                    promoLayoutParams.leftMargin,
                    promoLayoutParams.topMargin + ViewUtils.getTopOffset(context),
                    promoLayoutParams.rightMargin,
                    promoLayoutParams.bottomMargin
            );

            // The promotion view goes into the activity's content view, not into the spotlight
            // layout, so it is not removed with the layout; the detach listener below removes it.
            ViewUtils.getContentView(ConfigManager.getInstance().getCurrentActivity()).addView(promotionLayout, promoLayoutParams);

            // It starts fully transparent and fades to opaque over 500 ms.
            promotionLayout.setAlpha(0f);
            ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(promotionLayout, "alpha", new float[]{1f});
            fadeAnimation.setDuration(500);
            fadeAnimation.start();

            // When the mask leaves the window, e.g. through removeOverlay, the promotion view is
            // removed on the main looper and onViewRemoved fires. The parent check makes this run
            // at most once and skips it when the target-tap path has already removed the promotion
            // view.
            overlayView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(promotionLayout.getParent() != null) {
                                ((ViewGroup)promotionLayout.getParent()).removeView(promotionLayout);
                                SpotlightBuilder.this.listener.onViewRemoved();
                            }
                        }
                    });
                }
            });

            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View container, MotionEvent ev) {
                    // Same test as the tooltip mask: a touch inside the target is passed on, any
                    // other touch is consumed.
                    if (container instanceof ViewGroup) {

                        ViewGroup containerView = (ViewGroup) container;
                        View overlayContainer = containerView.getChildAt(0);
                        if (overlayContainer != null && overlayContainer instanceof SpotlightView) {
                            SpotlightView overlay = (SpotlightView) overlayContainer;

                            if(overlay.getRect().contains((int)ev.getX(), (int)ev.getY())) {

                                // A tap inside the target ends the step only when target taps are
                                // enabled and the target is not an input field, which has its own
                                // triggers.
                                if((ViewUtils.isTargetTapEnabled()) && !editTextMode) {

                                    View rootView = ViewUtils.getRootContainer();

                                    if(rootView != null && rootView instanceof ViewGroup) {
                                        // The fade-out is started and the promotion view is then
                                        // removed at once, before the mask fades and the layout
                                        // leaves the root. Because the promotion view has no
                                        // parent by the time the mask detaches, this path fires
                                        // onTargetClicked but not onViewRemoved.
                                        ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(promotionLayout, "alpha", new float[]{0f});
                                        fadeAnimation.setDuration(500);
                                        fadeAnimation.start();

                                        ViewGroup rootGroup = (ViewGroup) rootView;
                                        ((ViewGroup)promotionLayout.getParent()).removeView(promotionLayout);
                                        overlay.fadeOut();
                                        rootGroup.removeView(container);
                                        listener.onTargetClicked();
                                    }
                                }
                                // Touched inside the target: give up control to the views.
                                return false;
                            }
                        }
                    }
                    return true;
                }
            });

        } catch (Exception e) {
            SdkLog.error("error on adding spotlight to dialog: " + e.getMessage());
        }
    }

    /**
     * Removes the tooltip and the spotlight overlay of the current step from the root view.
     */
    public void removeOverlay() {
        // Detach focus listener
        InputFocusWatcher.removeFocusListener(this);
        // Clearing the keyboard action listener stops the field from reporting target clicks once
        // the overlay is gone.
        if (editText != null) {
            editText.setOnEditorActionListener(null);
        }

        // The hide runs on the main looper and reads the tooltip field when it runs.
        if(this.tooltip != null) {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SpotlightBuilder.this.tooltip.hide();
                }
            });
        }
        View rootView = ViewUtils.getRootContainer();
        if(rootView != null) {
            try {
                ViewGroup rootGroup = (ViewGroup) rootView;
                // Only the first child tagged "WM_SPOTLIGHT" is handled per call before the loop
                // stops; its removal is posted, so it is still in the root when this method
                // returns.
                int count = rootGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    if(rootGroup.getChildAt(i).getTag() != null) {
                        if (rootGroup.getChildAt(i).getTag().equals("WM_SPOTLIGHT")) {

                            final View overlay = rootGroup.getChildAt(i);

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(overlay != null) {
                                        ViewGroup parentView = (ViewGroup) overlay.getParent();
                                        parentView.removeView(overlay);
                                    }
                                }
                            });
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // A root that is not a ViewGroup fails the cast and ends up here.
                SdkLog.error("message: " + e.getMessage());
            }
        }
    }

    @Override
    public void onFocusChange(boolean hasFocus) {

        // Ignore first loss.
        if (!hasFocus && ignoreFocusLoss) {
            ignoreFocusLoss = false;
            return;
        }

        // A focus loss counts as a target click only in edit-text mode and only while the flow's
        // host view still holds focus itself or in a child.
        if (editTextMode && walkThrough.getHost().getView().hasFocus() && !hasFocus) {
            //trigger event
            listener.onTargetClicked();
        }
    }
}
