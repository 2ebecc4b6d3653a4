/*
 * Draws an accent-coloured disc filling the shorter side of its bounds, then paints a white dot
 * and bar on it in the same paint to form the "i". Its natural size is a fixed 24 dp square, so a
 * view that sets no bounds still gets a density-scaled icon.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The SDK's round info icon: an accent-coloured disc with a white "i".
 */
public class IconDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;

    public IconDrawable(Context context) {
        // At density 1.5 this gives 36 px for both intrinsic width and height.
        size = Math.round(24 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Bounds of 48 by 40 px give r = 20, so the disc touches the shorter sides.
        float r = Math.min(bounds.width(), bounds.height()) / 2f;
        paint.setColor(Color.parseColor(Defaults.accentColor));
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), r, paint);
        paint.setColor(Color.WHITE);
        // With r = 20 the dot sits about 9 px above centre with a 2.5 px radius.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY() - r / 2.2f, r / 8, paint);
        // The bar is 2r/9 wide, from r/5 above the centre to r/1.8 below it.
        canvas.drawRect(bounds.exactCenterX() - r / 9, bounds.exactCenterY() - r / 5, bounds.exactCenterX() + r / 9, bounds.exactCenterY() + r / 1.8f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the disc stay unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
