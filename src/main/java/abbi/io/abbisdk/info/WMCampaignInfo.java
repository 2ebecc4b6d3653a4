package abbi.io.abbisdk.info;

import java.util.HashMap;

/**
 * What the app learns when a campaign with a client callback is dismissed: the session, the last
 * call to action and its id, the campaign, and the user's string and number attributes.
 */
public class WMCampaignInfo {
    private final String sessionId;
    private final String lastCta;
    private final String ctaId;
    private final String promotionId;
    private final HashMap<String, String> stringAttributes;
    private final HashMap<String, Integer> intAttributes;

    public WMCampaignInfo(String sessionId, String lastCta, String ctaId, String promotionId,
                          HashMap<String, String> stringAttributes, HashMap<String, Integer> intAttributes) {
        this.sessionId = sessionId;
        this.lastCta = lastCta;
        this.ctaId = ctaId;
        this.promotionId = promotionId;
        this.stringAttributes = stringAttributes;
        this.intAttributes = intAttributes;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getLastCta() {
        return lastCta;
    }

    public String getCtaId() {
        return ctaId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public HashMap<String, String> getStringAttributes() {
        return stringAttributes;
    }

    public HashMap<String, Integer> getIntAttributes() {
        return intAttributes;
    }
}
