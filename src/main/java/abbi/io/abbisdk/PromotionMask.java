package abbi.io.abbisdk;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The dimmed back-cover of a walkthrough step, with a hole over the host's highlight so the
 * target stays visible. The colour comes from the step style (colour and opacity) or the default.
 */
public class PromotionMask extends Drawable {
    private final ViewHighlight host;
    private final Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Defaults.overlayColor;

    public PromotionMask(ViewHighlight host) {
        this(host, null);
    }

    public PromotionMask(ViewHighlight host, ViewStyle style) {
        this.host = host;
        hole.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        if (style != null && style.getBackCoverColor() != null) {
            try {
                color = ViewUtils.applyAlpha(Color.parseColor(style.getBackCoverColor()), Float.parseFloat(style.getBackCoverOpacity()));
            } catch (Exception e) {
                color = Defaults.overlayColor;
            }
        }
    }

    /**
     * Moves the hole to a new frame of the target (a web element that scrolled).
     */
    public void updateFrame(RectF frame) {
        if (frame != null && host != null) {
            host.setLeft((int) frame.left);
            host.setTop(ViewUtils.toContentY((int) frame.top));
            invalidateSelf();
        }
    }

    /**
     * The hole still lies inside the screen area it was made for.
     */
    public boolean isValid() {
        return host != null && host.isInContainer();
    }

    @Override
    public void draw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null);
        canvas.drawColor(color);
        if (host != null) {
            host.draw(canvas, hole);
        }
        canvas.restoreToCount(layer);
    }

    @Override
    public void setAlpha(int alpha) {
        color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        hole.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
