package abbi.io.abbisdk;

/**
 * Hands out display slots: the campaign that holds the slot may keep it, another one gets it only
 * after the gap since the last grant has passed.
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
        if (promotionId == holder || holder == 0 || now - grantedAt >= MIN_GAP_MS) {
            holder = promotionId;
            grantedAt = now;
            return true;
        }
        return false;
    }
}
