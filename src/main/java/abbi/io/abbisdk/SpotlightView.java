/*
 * Draws a full-size overlay bitmap tinted with a configured color, then punches a transparent hole
 * around a target rectangle, shaped as either a rounded rectangle or an oval. The constructor
 * measures the target, picks the shape with fitsRoundRect and precomputes paddings. fadeIn and
 * fadeOut run a 500 ms animator over animProgress, and every frame invalidates the view so onDraw
 * repaints with the new alpha. The overlay bitmap and its canvas persist across draws and are
 * reused.
 */
package abbi.io.abbisdk;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * A view that draws a colored overlay with a transparent cut-out, creating a "spotlight" effect highlighting a certain area.
 */
public class SpotlightView extends View {

    private String fillColorText;
    private String alphaText;
    /**
     * Parsed from the style's opacity text, 0.2 when absent; Float.parseFloat throws on
     * non-numeric text, so construction fails then.
     */
    private float targetAlpha;

    /**
     * Current overlay alpha set by the animator; it only takes effect when fillColorText parses as
     * a color.
     */
    private float animProgress = 0;

    private ViewStyle viewStyle;
    private Paint clearPaint;
    private Rect rect;
    private int bitmapWidth, bitmapHeight;
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;

    private int rectWidth, rectHeight;
    private int defaultPadding;
    private int ovalPadding;
    private int minPadding = ViewUtils.dpToPx(8);
    /**
     * Null means the style gave no offset, so onDraw falls back to defaultPadding.
     */
    private Integer radiusX = null;
    private Integer radiusY = null;
    private int screenWidth;
    private int screenHeight;
    private boolean enabled;
    private boolean useRoundRect;

    public SpotlightView(Context context, Rect targetRect, int bitmapWidth, int bitmapHeight, ViewStyle viewStyle, boolean enabled) {
        super(context);
        this.enabled = enabled;

        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        // CLEAR mode zeroes every pixel the shape covers, whatever the paint color, which is what
        // makes the hole transparent.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Point screenSize = ViewUtils.getScreenSize();
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        this.rect = targetRect;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;

        rectWidth = this.rect.right - this.rect.left;
        rectHeight = this.rect.bottom - this.rect.top;
        // rectWidth and rectHeight must be set first, because these three calls use them.
        useRoundRect = fitsRoundRect(rectWidth, rectHeight, screenWidth, screenHeight);
        defaultPadding = computePadding(rectWidth, rectHeight);
        ovalPadding = computeOvalPadding(new RectF(this.rect.left, this.rect.top, this.rect.right, this.rect.bottom));

        if (viewStyle != null) {
            radiusX = viewStyle.getOffsetX();
            radiusY = viewStyle.getOffsetY();
            fillColorText = viewStyle.getBackCoverColor();
            alphaText = viewStyle.getBackCoverOpacity();
        }
        targetAlpha = (alphaText != null) ? Float.parseFloat(alphaText) : 0.2f;
    }

    /**
     * One twentieth of the shorter side, floored at minPadding; for 400x300 that gives 15 px, or 8
     * dp if 8 dp is larger.
     */
    private final int computePadding(int width, int height) {
        int padding = ((width > height) ? height : width) / 20;
        return (padding < minPadding) ? minPadding : padding;
    }

    private int computeOvalPadding(RectF rect) {
        // Equals sqrt(2) times the larger half-side, which is enough for a circle to reach the
        // target's corners; for 200x100 the half-sides are 100 and 50, giving 141, while the
        // corner distance is about 112.
        return (int) (2 * (0.5 * Math.sqrt(2) * Math.max((int) rect.width() / 2, (int) rect.height() / 2)));
    }

    private void animateAlpha(float startAlpha, float endAlpha) {
        ValueAnimator anim = ObjectAnimator.ofFloat(startAlpha, endAlpha);
        anim.setDuration(500);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        anim.start();
    }

    /**
     * Uses integer math; on a 1080x1920 screen the threshold is 1080/10*4 = 432, so a 600x400
     * target (mean 500) always gets a rounded rect. A 200x100 target passes the 40 dp check if it
     * applies and is not square, so it also gets one; 100x110 is within 0.8–1.2 and gets an oval.
     */
    private boolean fitsRoundRect(int realWidth, int realHeight, int screenWidth, int screenHeight) {
        if ((realWidth + realHeight) / 2 > (((screenHeight <= screenWidth) ? screenHeight : screenWidth) / 10) * 4) {
            return true;
        }

        // false if the view is too small
        boolean result = (realWidth + realHeight) / 2 < ViewUtils.dpToPx(40) ? false : true;

        // false if the view is roughly square
        result = realWidth * 1.2 > realHeight && realHeight > realWidth * 0.8 ? false : result;
        // Same ratio test with the sides swapped.
        result = realHeight * 1.2 > realWidth && realWidth > realHeight * 0.8 ? false : result;

        return result;
    }

    public void fadeIn() {
        animateAlpha(0.f, targetAlpha);
    }

    public void fadeOut() {
        animateAlpha(targetAlpha, 0.f);
    }

    public Rect getRect() {
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // When disabled, nothing is drawn and the view stays transparent.
        if (!enabled)
            return;

        // re-create bitmap, if its null, or canvas is null
        if (overlayBitmap == null || canvas == null) {
            if (overlayBitmap != null)
                overlayBitmap.recycle();

            overlayBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);
        }

        // Without this clear, a semi-transparent fill drawn over the previous frame would build up
        // alpha on every redraw.
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int fillColor = Defaults.overlayColor;
        if (fillColorText != null) {
            try {
                fillColor = ViewUtils.applyAlpha(Color.parseColor(fillColorText), animProgress);
            } catch (Exception ex) {
                fillColor = Defaults.overlayColor;
            }
        }

        overlayCanvas.drawColor(fillColor);

        if (useRoundRect) {
            int radiusPaddingX = (radiusX != null) ? radiusX : defaultPadding;
            int radiusPaddingY = (radiusY != null) ? radiusY : defaultPadding;

            boolean padX = false;
            boolean padY = false;

            // Padding is added only if it fits on both sides inside the screen; with left 10 and
            // padding 16, 10-16 is not positive, so the hole keeps the target's own left edge.
            if ((rect.left - radiusPaddingX) > 0 && (rect.left + radiusPaddingX + rectWidth) < screenWidth) {
                padX = true;
            }
            if ((rect.top - radiusPaddingY) > 0 && (rect.top + radiusPaddingY + rectHeight) < screenHeight) {
                padY = true;
            }

            int left = (padX) ? rect.left - radiusPaddingX : rect.left; // make padding on left if it's possible
            if (left < 0)
                left = 0;

            int top = (padY) ? rect.top - radiusPaddingY : rect.top; // make padding on top if it's possible
            if (top < 0)
                top = 0;

            // Without padding, the width is kept from the possibly clamped left edge, so the hole
            // shifts rather than shrinks.
            int right = (padX) ? (rect.left + rectWidth + radiusPaddingX) : (rectWidth + left);
            int bottom = (padY) ? (rect.top + rectHeight + radiusPaddingY) : (rectHeight + top);

            RectF rectF = new RectF(left, top, right, bottom);
            // The corner radii equal the paddings, so the curved corners fall in the padding band
            // around the target.
            overlayCanvas.drawRoundRect(rectF, radiusPaddingX, radiusPaddingY, clearPaint); // clear the view's area

            SdkLog.debug("Spotlight: Left: " + left + "; Top: " + top + "; Right: " + right + "; Bottom: " + bottom);
        } else {
            int cx = rect.centerX();
            int cy = rect.centerY();

            // For 200x100 with 16 px default padding: 8 + 141 = 149 on both axes, so the oval is a
            // circle.
            int radiusPaddingX = ((radiusX != null) ? radiusX : defaultPadding / 2) + ovalPadding;
            int radiusPaddingY = ((radiusY != null) ? radiusY : defaultPadding / 2) + ovalPadding;

            RectF oval = new RectF(cx - radiusPaddingX, cy - radiusPaddingY, cx + radiusPaddingX, cy + radiusPaddingY);
            overlayCanvas.drawOval(oval, clearPaint);
        }

        canvas.drawBitmap(overlayBitmap, 0, 0, null);
    }
}
