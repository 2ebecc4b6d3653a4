package abbi.io.abbisdk;

import android.view.View;

/**
 * What every call-to-action view offers: the link, its id and campaign, and the listener that a
 * tap reports to.
 */
public interface CtaView {

    CtaEvent.Target getCtaTarget();

    default void setCta(String cta) {
        getCtaTarget().cta = cta;
    }

    default void setCtaId(long ctaId) {
        getCtaTarget().ctaId = ctaId;
    }

    default void setPromotionId(long promotionId) {
        getCtaTarget().promotionId = promotionId;
    }

    /**
     * A view with a listener becomes clickable.
     */
    default void setCtaListener(CtaEvent.CtaListener listener) {
        getCtaTarget().listener = listener;
        if (this instanceof View) {
            ((View) this).setClickable(listener != null);
        }
    }
}
