package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the decision worker and the session's impression statistics, and resets the campaign
 * state on request (debug flag 9999, the debug header).
 */
public class ResetHandler {

    /**
     * Seconds a user must have spent in the app before a happy-moment campaign may show.
     */
    public static long minTimeInApp = 5;
    private static ResetHandler instance;
    private final TaskRunner taskRunner = new TaskRunner();
    private ImpressionStats impressionStats = new ImpressionStats();

    public static synchronized ResetHandler getInstance() {
        if (instance == null) {
            instance = new ResetHandler();
        }
        return instance;
    }

    public TaskRunner getTaskRunner() {
        return taskRunner;
    }

    public synchronized ImpressionStats getImpressionStats() {
        return impressionStats;
    }

    /**
     * Forgets the session's impressions and the stored click states and impression counts, and
     * stamps the reset time, so every campaign counts as unseen again.
     */
    public synchronized void reset() {
        impressionStats = new ImpressionStats();
        ActivityState.getInstance().setPromoResetTime(System.currentTimeMillis());
        KeyValueStore.getInstance().clearPromotionStates();
        SdkLog.info("Campaign state reset");
    }

    /**
     * A new screen: its start time becomes the previous screen's time.
     */
    public synchronized void startScreen() {
        impressionStats.previousScreenTime = impressionStats.screenStartTime;
        impressionStats.screenStartTime = ViewUtils.getCurrentTime();
    }

    /**
     * Runs a fresh decision pass after the given seconds, for example once missing assets had
     * time to arrive.
     */
    public void scheduleDecision(long delaySeconds) {
        taskRunner.schedule(new Runnable() {
            @Override
            public void run() {
                PromotionManager.getInstance().decide();
            }
        }, delaySeconds);
    }

    public synchronized void recordImpression(long promotionId, WMPromotionObject.TriggerType trigger) {
        if (trigger == WMPromotionObject.TriggerType.STATIC) {
            impressionStats.staticImpressions++;
        } else if (trigger == WMPromotionObject.TriggerType.HAPPY_MOMENT) {
            impressionStats.happyMomentImpressions++;
        }
        Integer count = impressionStats.promotionImpressions.get(promotionId);
        impressionStats.promotionImpressions.put(promotionId, count == null ? 1 : count + 1);
    }

    /**
     * In preview mode, or with the trigger override (flag 1234), the time-in-app rule is skipped.
     */
    public boolean shouldBypassAlgo() {
        return SdkStatus.getInstance().isPreviewMode() || PromotionManager.triggerWhenRestricted;
    }

    public static class ImpressionStats {
        private long staticImpressions;
        private long happyMomentImpressions;
        private final Map<Long, Integer> promotionImpressions = new HashMap<>();
        private long screenStartTime;
        private long previousScreenTime;

        public long getStaticImpressions() {
            return staticImpressions;
        }

        public long getHappyMomentImpressions() {
            return happyMomentImpressions;
        }

        public Map<Long, Integer> getPromotionImpressions() {
            return promotionImpressions;
        }

        public long getScreenStartTime() {
            return screenStartTime;
        }

        public long getPreviousScreenTime() {
            return previousScreenTime;
        }
    }
}
