package abbi.io.abbisdk;

/**
 * The payload of an "abbi://safestart/..." link: the URL to open and the campaign to show after.
 */
public class SafeStartData {
    private final String url;
    private final String promotionId;

    public SafeStartData(String url, String promotionId) {
        this.url = url;
        this.promotionId = promotionId;
    }

    public String getUrl() {
        return url;
    }

    public String getPromotionId() {
        return promotionId;
    }
}
