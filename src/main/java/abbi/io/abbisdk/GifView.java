/*
 * Decodes a GIF stream into a Movie and draws it scaled to fit. Each onDraw picks the frame from
 * the time since the first draw, then invalidates, asking for another draw.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays an animated GIF in a loop.
 */
public class GifView extends View {
    private Movie movie;
    private long start;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void loadFromStream(InputStream stream) {
        movie = Movie.decodeStream(stream);
        // Reset so the new animation starts at its first frame on the next draw.
        start = 0;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Asks for the GIF's own pixel size, limited by what the parent's specs allow.
            setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (start == 0) {
            start = now;
        }
        // A zero duration uses 1000 ms, so the modulo never divides by zero. Example: 2500 ms
        // elapsed with a 1000 ms GIF shows the frame at 500 ms.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - start) % duration));
        // A uniform fit, drawn from the top-left corner. Example: a 200x100 GIF in a 400x400 view
        // gets min(2, 4) = 2 and is drawn 400x200.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        invalidate();
    }
}
