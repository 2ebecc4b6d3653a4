/*
 * Holds one screen's statistics for one promotion; all fields are final.
 */
package abbi.io.abbisdk;

/**
 * Historical click-through rate and median time of one screen (URI) for a happy-moment campaign.
 */
public class UriStatistic {
    private final String uri;
    private final double ctr;
    private final double median;
    private final int priority;
    private final long promotionId;

    public UriStatistic(String uri, double ctr, double median, int priority, long promotionId) {
        this.uri = uri;
        this.ctr = ctr;
        this.median = median;
        this.priority = priority;
        this.promotionId = promotionId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public String getUri() {
        return uri;
    }

    public double getCtr() {
        return ctr;
    }

    public double getMedian() {
        return median;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UriStatistic)) {
            return false;
        }
        UriStatistic other = (UriStatistic) o;
        // Two entries match on promotion id and URI alone, whatever their ctr, median or priority,
        // so a hash set keeps one entry per screen and promotion.
        return promotionId == other.promotionId && uri.equals(other.uri);
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of the id, which stays consistent with equals
        // because both use the same two fields.
        return uri.hashCode() * 31 + (int) promotionId;
    }
}
