/*
 * Image view that shows an IconDrawable and reports a fixed margin, ViewUtils.dpToPx(8), through
 * getLayoutMargins.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class MarginImageView extends AppCompatImageView {
    private int margin;

    public MarginImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        setImageDrawable(new IconDrawable(context));
        margin = ViewUtils.dpToPx(8);
    }

    public int getLayoutMargins() {
        return this.margin;
    }
}
