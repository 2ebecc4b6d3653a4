/*
 * An abstract overlay base that keeps its promotion and full-screen flag, stays non-clickable, and
 * sizes itself to the screen width and available height, centered in its parent. The
 * creation-success flag starts true and changes only through setWasCreatedSuccessfully, and
 * callers read it back with getCreatedSuccessfully.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class SpotlightOverlayView extends RelativeLayout {

    /**
     * Defaults to true, so an overlay counts as successfully created unless a caller reports
     * otherwise.
     */
    private boolean createdSuccessfully = true;

    protected final WMPromotionObject promotion;
    private final boolean fullScreen;

    public SpotlightOverlayView(Context context, WMPromotionObject promotion, boolean isFullscreen) {
        super(context);
        this.promotion = promotion;
        this.fullScreen = isFullscreen;
        this.setClickable(false);
        this.setTag("WALKME_NON_CLICKABLE_VIEW");

        // Starts as MATCH_PARENT, then both sizes are replaced with the screen width and
        // available height.
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.width = ViewUtils.getScreenSize().x;
        params.height = ViewUtils.getAvailableHeight(ViewUtils.getScreenSize().y);
        params.addRule(CENTER_IN_PARENT, TRUE);

        this.setLayoutParams(params);
    }

    public boolean getCreatedSuccessfully(){
        return createdSuccessfully;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setWasCreatedSuccessfully(boolean wasSuccess){
        this.createdSuccessfully = wasSuccess;
    }
}
