/*
 * Chooses and builds the top-level overlay view for a promotion from its type, returning null when
 * the type is missing or construction throws.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;

/**
 * Picks the top-level view for a promotion: PromotionWebView for SURVEY, and PromotionView for every
 * other type.
 */
public class PromotionViewFactory {
    /**
     * The walkthrough cast and tooltip check run before the try, so an exception there reaches the
     * caller instead of returning null.
     */
    public static SpotlightOverlayView createPromotionView(Activity activity, WMPromotionObject promotion, ViewStyle style, CtaEvent.CtaListener listener) {
        boolean isHighlightedTooltip = promotion.isWalkthrough() &&
            ((PromotionFlow)promotion).getCurrentStep().hasTooltip();

        try {
            WMPromotionObject.PromotionType type = promotion.getCls();

            if (type == null) {
                SdkLog.error("Promotion has no type, can't create new instance of promotion view");
                return null;
            }

            switch (type) {

                case SURVEY:
                    // A SURVEY must be a PromotionStep; otherwise the cast throws and null is
                    // returned.
                    return new PromotionWebView(activity, (PromotionStep)promotion, style, null, listener);
                default:
                    return new PromotionView(activity, promotion, style, isHighlightedTooltip, listener);
            }

        } catch (Exception e) {
            SdkLog.error("Can't create new instance of promotion view: %s", e.getMessage());

            return null;
        }
    }
}
