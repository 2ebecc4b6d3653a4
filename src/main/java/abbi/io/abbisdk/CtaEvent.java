package abbi.io.abbisdk;

import android.view.View;

/**
 * A call to action the user triggered in a campaign: its id, its link ("abbi://ok", a URL, ...)
 * and the campaign it belongs to. The CTA views keep one target each and report it when tapped.
 */
public class CtaEvent {
    private final long ctaId;
    private final String cta;
    private final long promotionId;

    public interface CtaListener {
        void onCtaClicked(CtaEvent event);

        void onTimedEvent(long ctaId, String cta, long elapsedForeground);
    }

    public CtaEvent(long ctaId, String cta, long promotionId) {
        this.ctaId = ctaId;
        this.cta = cta;
        this.promotionId = promotionId;
    }

    public long getCtaId() {
        return ctaId;
    }

    public String getCta() {
        return cta;
    }

    public long getPromotionId() {
        return promotionId;
    }

    /**
     * The call to action of one view, sent to its listener on each tap.
     */
    public static class Target implements View.OnClickListener {
        String cta;
        long ctaId;
        long promotionId;
        CtaListener listener;

        @Override
        public void onClick(View view) {
            if (listener != null && cta != null) {
                listener.onCtaClicked(new CtaEvent(ctaId, cta, promotionId));
            }
        }
    }
}
