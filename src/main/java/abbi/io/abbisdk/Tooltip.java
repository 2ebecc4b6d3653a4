/*
 * Builds tooltip views from a builder. The builder collects content, placement, timing and
 * callbacks, and create turns it into a TooltipView: a full-size transparent layer holding a
 * rounded balloon and a rotated square arrow. The caller adds the view with attachTo, which posts
 * show after the delay; show and hide fade or switch visibility and notify both the callback and
 * the listener. Layout places the balloon and arrow against a target rectangle in screen
 * coordinates, and touches outside can hide the layer.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A balloon with a text (or a given view) shown above or below a target area, on a full-size
 * layer. It fades in after a delay, can block the screen behind it (modal) and closes when the
 * user touches outside it (dismiss on touch).
 */
public class Tooltip {

    /**
     * Only TOP places the balloon above the target; every other value, LEFT, RIGHT and CENTER
     * included, places it below.
     */
    public enum TooltipGravity {
        TOP, BOTTOM, LEFT, RIGHT, CENTER
    }

    /**
     * Shown, closed (by the user or not), hidden and failed tooltips.
     */
    public interface TooltipCallback {
        void onTooltipShown(TooltipView tooltipView);

        /**
         * An outside touch that closes the tooltip passes true for both flags.
         */
        void onTooltipClosed(TooltipView tooltipView, boolean fromUser, boolean containerExit);

        void onTooltipHidden(TooltipView tooltipView);

        void onTooltipFailed(TooltipView tooltipView);
    }

    /**
     * Told each time the tooltip appears or disappears.
     */
    public interface TooltipListener {
        void onTooltipShown(TooltipView tooltipView);

        void onTooltipHidden(TooltipView tooltipView);
    }

    /**
     * The returned view is not on screen yet and stays transparent until attachTo is called on it.
     */
    public static TooltipView create(Activity activity, TooltipBuilder builder) {
        return new TooltipView(activity, builder);
    }

    public static class TooltipAnimator {
        /**
         * Both flags default to false, so without setFade the tooltip appears and vanishes at
         * once, even when a duration is set.
         */
        private boolean fadeIn;
        private boolean fadeOut;

        public TooltipAnimator setFade(boolean fadeIn, boolean fadeOut) {
            this.fadeIn = fadeIn;
            this.fadeOut = fadeOut;
            return this;
        }
    }

    /**
     * build returns this same builder, and the view keeps it as its options, so setter calls made
     * later still reach a created tooltip.
     */
    public static class TooltipBuilder {
        private final int id;
        private View view;
        private View anchor;
        private TooltipGravity gravity = TooltipGravity.TOP;
        private Integer minWidth;
        private Rect bounds;
        private TooltipAnimator animator = new TooltipAnimator();
        private boolean modal;
        private PromotionFlow flow;
        private CharSequence text;
        private Typeface typeface;
        private int offsetY;
        private int fontSize;
        private String vAlign;
        private String font;
        private int duration;
        private boolean dismissOnTouch;
        private int containerWidth;
        /**
         * In milliseconds, as it is handed to postDelayed.
         */
        private int delay;
        private boolean showArrow = true;
        private TooltipCallback callback;
        private TooltipListener listener;

        public TooltipBuilder(int id) {
            this.id = id;
        }

        /**
         * @param keepSize whether the view keeps its own size (otherwise it wraps its content)
         */
        public TooltipBuilder setView(View view, boolean keepSize) {
            this.view = view;
            return this;
        }

        public TooltipBuilder setAnchor(View anchor, TooltipGravity gravity, Integer minWidth) {
            this.anchor = anchor;
            // A null gravity falls back to TOP, the same as the default.
            this.gravity = gravity == null ? TooltipGravity.TOP : gravity;
            this.minWidth = minWidth;
            return this;
        }

        public TooltipBuilder setBounds(Rect bounds) {
            this.bounds = bounds;
            return this;
        }

        public TooltipBuilder setAnimator(TooltipAnimator animator, int startDelay) {
            this.animator = animator;
            // Adds to the delay already set. setDelay replaces the total, so calling it after
            // setAnimator drops the start delay.
            this.delay += startDelay;
            return this;
        }

        public TooltipBuilder setModal(boolean modal) {
            this.modal = modal;
            return this;
        }

        public TooltipBuilder setFlow(PromotionFlow flow) {
            this.flow = flow;
            return this;
        }

        /**
         * text, typeface, font, fontSize, vAlign, minWidth and containerWidth are read only when
         * no view is given, because they style the generated text.
         */
        public TooltipBuilder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public TooltipBuilder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public TooltipBuilder setOffsetY(int offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public TooltipBuilder setFontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public TooltipBuilder setVAlign(String vAlign) {
            this.vAlign = vAlign;
            return this;
        }

        public TooltipBuilder setFont(String font) {
            this.font = font;
            return this;
        }

        public TooltipBuilder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public TooltipBuilder setDismissOnTouch(boolean dismissOnTouch) {
            this.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public TooltipBuilder setContainerWidth(int containerWidth) {
            this.containerWidth = containerWidth;
            return this;
        }

        public TooltipBuilder setDelay(int delay) {
            this.delay = delay;
            return this;
        }

        public TooltipBuilder setShowArrow(boolean showArrow) {
            this.showArrow = showArrow;
            return this;
        }

        public TooltipBuilder setCallback(TooltipCallback callback) {
            this.callback = callback;
            return this;
        }

        public TooltipBuilder setListener(TooltipListener listener) {
            this.listener = listener;
            return this;
        }

        public TooltipBuilder build() {
            return this;
        }
    }

    public static class TooltipView extends FrameLayout {
        private final TooltipBuilder options;
        private final View bubble;
        private final View arrow;
        private Rect target;

        TooltipView(Context context, TooltipBuilder options) {
            super(context);
            this.options = options;
            // The builder id becomes the view id, so the container can find the tooltip with
            // findViewById.
            setId(options.id);
            // Bounds given to the builder win over the anchor, and the anchor wins over an empty
            // rect at the origin. The anchor is measured once, here, so later moves of the anchor
            // need setTargetRect.
            target = options.bounds != null ? options.bounds
                    : options.anchor != null ? ViewUtils.getViewBounds(options.anchor) : new Rect();
            bubble = options.view != null ? options.view : createText(context);
            GradientDrawable arrowShape = new GradientDrawable();
            arrowShape.setColor(Color.WHITE);
            arrow = new View(context);
            arrow.setBackground(arrowShape);
            arrow.setRotation(45);
            arrow.setVisibility(options.showArrow ? VISIBLE : GONE);
            // The arrow is added first, so the balloon, a later child, draws over its inner half.
            addView(arrow, new LayoutParams(ViewUtils.dpToPx(12), ViewUtils.dpToPx(12)));
            // A view can have only one parent, so a supplied view is detached from its old parent;
            // addView would otherwise throw.
            if (bubble.getParent() instanceof ViewGroup) {
                ((ViewGroup) bubble.getParent()).removeView(bubble);
            }
            addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // The view stays fully transparent until show, even though it is already attached and
            // laid out.
            setAlpha(0f);
        }

        private TextView createText(Context context) {
            TextView text = new TextView(context);
            text.setText(options.text);
            text.setTextColor(Color.DKGRAY);
            // An explicit typeface wins over a font name; a name the cache cannot resolve leaves
            // the default face.
            if (options.typeface != null) {
                text.setTypeface(options.typeface);
            } else if (options.font != null) {
                Typeface typeface = FontCache.getInstance().getTypeface(context, options.font);
                if (typeface != null) {
                    text.setTypeface(typeface);
                }
            }
            // Zero or a negative size keeps the TextView default; a positive size is in sp.
            if (options.fontSize > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, options.fontSize);
            }
            // Any vAlign other than "top" or "bottom", null included, centres the text vertically.
            int vertical = "top".equals(options.vAlign) ? Gravity.TOP
                    : "bottom".equals(options.vAlign) ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
            text.setGravity(Gravity.CENTER_HORIZONTAL | vertical);
            int pad = ViewUtils.dpToPx(10);
            text.setPadding(pad, pad, pad, pad);
            if (options.minWidth != null && options.minWidth > 0) {
                text.setMinWidth(options.minWidth);
            }
            // For example, on a screen 1080 px wide at density 3 the pad is 30 px, so the text is
            // at most 1020 px wide.
            int maxWidth = options.containerWidth > 0 ? options.containerWidth : ViewUtils.getScreenSize().x;
            text.setMaxWidth(maxWidth - 2 * pad);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(ViewUtils.dpToPx(6));
            text.setBackground(background);
            return text;
        }

        /**
         * Puts the tooltip on the container and fades it in after the delay.
         */
        public void attachTo(ViewGroup container) {
            try {
                // Filling the container lets the layer place the balloon anywhere and catch
                // touches outside it.
                container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                }, options.delay);
            } catch (Exception e) {
                // If adding fails, the error is logged and reported through onTooltipFailed, and
                // show is never posted.
                SdkLog.error("Tooltip failed: " + e.getMessage());
                if (options.callback != null) {
                    options.callback.onTooltipFailed(this);
                }
            }
        }

        public void show() {
            setVisibility(VISIBLE);
            // The tooltip fades in only when fadeIn is set and the duration is positive; otherwise
            // alpha jumps to 1.
            if (options.animator.fadeIn && options.duration > 0) {
                animate().alpha(1f).setDuration(options.duration).start();
            } else {
                setAlpha(1f);
            }
            // The callback is told before the listener, and both are told as the fade starts, not
            // when it ends.
            if (options.callback != null) {
                options.callback.onTooltipShown(this);
            }
            if (options.listener != null) {
                options.listener.onTooltipShown(this);
            }
        }

        public void hide() {
            // Visibility becomes GONE only at the end of the fade, yet the callback and listener
            // are told at once.
            if (options.animator.fadeOut && options.duration > 0) {
                animate().alpha(0f).setDuration(options.duration).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(GONE);
                    }
                }).start();
            } else {
                setVisibility(GONE);
            }
            if (options.callback != null) {
                options.callback.onTooltipHidden(this);
            }
            if (options.listener != null) {
                options.listener.onTooltipHidden(this);
            }
        }

        public void remove() {
            // Without a parent this does nothing, so a second call has no effect.
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        }

        public void setTargetRect(Rect rect) {
            // The rect is in screen coordinates; requestLayout reruns onLayout so the balloon and
            // arrow follow it.
            target = rect;
            requestLayout();
        }

        public void setTooltipVisibility(int visibility) {
            bubble.setVisibility(visibility);
            // With showArrow off, the arrow stays GONE whatever visibility is asked for.
            arrow.setVisibility(options.showArrow ? visibility : GONE);
        }

        public int getOffset() {
            return options.offsetY;
        }

        /**
         * The balloon sits centred over the target, above it (TOP) or below it, moved by the offset
         * and kept inside the layer.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int[] origin = new int[2];
            // target is in screen coordinates while children are placed relative to this layer, so
            // the layer's screen origin is subtracted.
            getLocationOnScreen(origin);
            int width = bubble.getMeasuredWidth();
            int height = bubble.getMeasuredHeight();
            int arrowSize = arrow.getMeasuredHeight();
            float x = target.centerX() - origin[0] - width / 2f;
            // x is clamped to the layer width. With a 1080 px layer, a 200 px balloon and a target
            // centre at 1050, x is 950 and clamps to 880, while the arrow below still follows the
            // target centre.
            x = Math.max(0, Math.min(x, (right - left) - width));
            boolean above = options.gravity == TooltipGravity.TOP;
            // Above the target, the balloon ends half an arrow over target.top and is raised
            // further by offsetY. For example, top 800, height 100, a 36 px arrow and offset 0
            // give y = 682. Below the target, it starts half an arrow under target.bottom plus
            // offsetY.
            float y = above ? target.top - origin[1] - height - arrowSize / 2f - options.offsetY
                    : target.bottom - origin[1] + arrowSize / 2f + options.offsetY;
            bubble.setX(x);
            bubble.setY(y);
            arrow.setX(target.centerX() - origin[0] - arrowSize / 2f);
            // The arrow is centred on the balloon edge that faces the target, so half of the
            // rotated square shows as a point.
            arrow.setY(above ? y + height - arrowSize / 2f : y - arrowSize / 2f);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Compares touch coordinates local to this layer with the balloon's position inside
            // it.
            boolean inside = event.getX() >= bubble.getX() && event.getX() <= bubble.getX() + bubble.getWidth()
                    && event.getY() >= bubble.getY() && event.getY() <= bubble.getY() + bubble.getHeight();
            // A touch on the target is the step's own action, not a touch outside the tooltip.
            boolean onTarget = target.contains((int) event.getRawX(), (int) event.getRawY());
            // Only a DOWN outside both the balloon and the target dismisses, and only with
            // dismissOnTouch. hide runs first, so onTooltipHidden reaches the callback before
            // onTooltipClosed.
            if (event.getAction() == MotionEvent.ACTION_DOWN && options.dismissOnTouch && !inside && !onTarget) {
                hide();
                if (options.callback != null) {
                    options.callback.onTooltipClosed(this, true, true);
                }
            }
            // Returning true (modal) consumes the touch, so views behind never get it. Returning
            // false lets it through, and after a DOWN this layer gets no more events of that
            // gesture.
            return options.modal;
        }
    }
}
