package abbi.io.abbisdk;

/**
 * Hands out display slots: the campaign that holds the slot may keep it, another one gets it only
 * once the gap since the slot was granted has passed.
 */
public class ImpressionLimiter {

    static final long MIN_GAP_MS = 10000;
    private static ImpressionLimiter instance;
    private long holder;
    private long grantedAt;

    public static synchronized ImpressionLimiter getInstance() {
        if (instance == null) {
            instance = new ImpressionLimiter();
        }
        return instance;
    }

    public synchronized boolean tryAcquire(long promotionId) {
        long now = System.currentTimeMillis();
        if (promotionId == holder) {
            return true;
        }
        if (holder == 0 || now - grantedAt >= MIN_GAP_MS) {
            holder = promotionId;
            grantedAt = now;
            return true;
        }
        return false;
    }
}
