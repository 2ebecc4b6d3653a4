/*
 * A RelativeLayout that sizes itself at construction to the full screen size ViewUtils reports,
 * using explicit pixel layout params instead of matching its parent.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.widget.RelativeLayout;

public class FullScreenLayout extends RelativeLayout {

    public FullScreenLayout(Activity context) {
        super(context);
        applyScreenSize(context);
    }

    private void applyScreenSize(Activity context) {
        Point size = ViewUtils.getScreenSize();
        RelativeLayout.LayoutParams params = new LayoutParams(size.x, size.y);
        setLayoutParams(params);
    }
}
