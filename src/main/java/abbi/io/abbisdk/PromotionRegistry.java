package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.List;

import org.json.JSONObject;

/**
 * Holds the campaign data of the current app definition (a CampaignData) and the campaigns
 * in play: the active one, the launcher, the pending and the preview campaign. When the data has
 * loaded it posts DATA_FETCHED and runs a decision pass.
 */
public class PromotionRegistry {

    private static PromotionRegistry instance;
    private volatile CampaignData campaignData;
    private volatile boolean building;
    private WMPromotionObject activePromotion;
    private WMPromotionObject launcher;
    private WMPromotionObject pendingPromotion;
    private WMPromotionObject previewPromotion;
    private boolean launcherDismissed;
    private boolean active = true;

    public static synchronized PromotionRegistry getInstance() {
        if (instance == null) {
            instance = new PromotionRegistry();
        }
        return instance;
    }

    /**
     * Builds the campaign data from an app definition; with viaCache the campaigns come from the
     * stored content instead of the server.
     */
    public void load(JSONObject appDefinition, boolean viaCache) {
        try {
            building = true;
            campaignData = new CampaignData(appDefinition, viaCache);
        } catch (Exception e) {
            SdkLog.error("Failed to load the campaigns: " + e.getMessage());
        } finally {
            building = false;
        }
    }

    public CampaignData getCampaignData() {
        return campaignData;
    }

    /**
     * Cached campaigns finish loading inside the constructor: their data is kept at once, before
     * load() has it.
     */
    public void onPromotionsLoaded(CampaignData loaded) {
        if (building) {
            campaignData = loaded;
        }
        SdkLog.info("Campaigns loaded for " + ActivityState.getInstance().getAppId());
        EventBus.getInstance().post("walkme.sdk.DATA_FETCHED", null);
        PromotionManager.getInstance().decide();
    }

    /**
     * Forgets the campaigns in play (not the loaded data).
     */
    public synchronized void reset() {
        activePromotion = null;
        launcher = null;
        pendingPromotion = null;
        launcherDismissed = false;
        active = true;
    }

    /**
     * Called after each view transition: the new screen may suit a campaign.
     */
    public void refreshPromotions() {
        if (campaignData != null) {
            PromotionManager.getInstance().decide();
        }
    }

    public void refresh() {
        refreshPromotions();
    }

    /**
     * After a configuration change the campaign that was active is shown afresh if it comes up.
     */
    public synchronized void cleanUp() {
        activePromotion = null;
        launcherDismissed = false;
    }

    /**
     * The highest-priority happy-moment campaign that is under its cap, not already in play and,
     * when it has screen statistics, has some for the current screen.
     */
    public WMPromotionObject getBestPromotion() {
        CampaignData data = campaignData;
        if (data == null || !active) {
            return null;
        }
        String view = ViewNameRegistry.getInstance().getCurrentView();
        for (WMPromotionObject promotion : data.getHappyMomentPromotions()) {
            if (promotion.didReachCappingLimit() || promotion == activePromotion
                    || promotion == pendingPromotion || promotion == launcher) {
                continue;
            }
            List<UriStatistic> stats = data.getUriStatistics().get(promotion.getPromotionId());
            if (stats == null || stats.isEmpty()) {
                return promotion;
            }
            for (UriStatistic stat : stats) {
                if (stat.getUri().equals(view)) {
                    return promotion;
                }
            }
        }
        return null;
    }

    public WMPromotionObject getPromotionById(long promotionId) {
        return campaignData == null ? null : campaignData.getPromotionById(promotionId);
    }

    public WMPromotionObject getPreviewPromotion() {
        return previewPromotion;
    }

    public void setPreviewPromotion(WMPromotionObject promotion) {
        previewPromotion = promotion;
    }

    public void setLauncherDismissed(boolean dismissed) {
        launcherDismissed = dismissed;
    }

    public void setLauncher(WMPromotionObject promotion) {
        launcher = promotion;
        launcherDismissed = false;
    }

    public void setActivePromotion(WMPromotionObject promotion) {
        activePromotion = promotion;
    }

    public void incrementImpressions(long promotionId) {
        if (campaignData != null) {
            campaignData.incrementDisplayCount(promotionId);
        }
    }

    public void setPendingPromotion(WMPromotionObject promotion) {
        pendingPromotion = promotion;
    }

    /**
     * While inactive (a linked campaign takes over) no happy-moment campaign is picked.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
