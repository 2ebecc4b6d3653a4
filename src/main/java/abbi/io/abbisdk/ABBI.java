package abbi.io.abbisdk;

import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Application;
import android.content.Context;

import java.util.Map;

/**
 * Static entry point; every method forwards to AbbiCore.
 */
public class ABBI {

    /**
     * Starts the SDK for the given application.
     *
     * @param appId, the first key passed to the SDK.
     * @param appKey, the second key passed to the SDK.
     * @param app, the application the SDK runs in
     */
    public static void start(String appId, String appKey, Application app) {
        AbbiCore.start(appId, appKey, app);
    }

    /**
     * Applies the given flag, then starts the SDK for the given application.
     *
     * @param appId, the first key passed to the SDK.
     * @param appKey, the second key passed to the SDK.
     * @param debugFlag, flag to run in different environments
     * @param app, the application the SDK runs in
     */
    public static void start(String appId, String appKey, ABBIFlags debugFlag, Application app) {
        // The flag is applied before start, so its effect is already in place while start runs. A
        // null debugFlag throws here, before start is reached.
        AbbiCore.applyDebugFlag(debugFlag.getValue());
        AbbiCore.start(appId, appKey, app);
    }

    /**
     * Sets the listener that is notified when a campaign is dismissed.
     *
     * @param campaignInfoListener instance
     */
    public static void setCampaignInfoListener(WMCampaignInfoListener campaignInfoListener) {
        AbbiCore.setCampaignListener(campaignInfoListener);
    }

    /*
    * The Application object is normally resolved through reflection.
    * This method sets it only when that resolution returns nothing.
     */
    public static synchronized void setApp(final Context context) {
        // resolveApp tries reflection first, so this only fills app when reflection gave nothing.
        // The context must be an Application, since AbbiCore.setApp casts it.
        if (AbbiCore.resolveApp() == null) {
            AbbiCore.setApp(context);
        }
    }

    /**
     * Used for set user Id
     *
     * @param userId
     */
    public static void setUserId(final String userId) {
        AbbiCore.setUserId(userId);
    }

    /**
     * Used for set user private attributes
     *
     * @param privateUserAttributes
     */
    public static void setPrivateUserAttributes(final Map<String, Object> privateUserAttributes) {
        AbbiCore.setPrivateUserAttributes(privateUserAttributes);
    }

    /**
     * Used for set user private attribute
     *
     * @param name
     * @param value
     */
    public static void setPrivateUserAttribute(final String name, final Object value) {
        AbbiCore.setPrivateUserAttribute(name, value);
    }

    /**
     * Used for set user attributes
     *
     * @param userAttributes
     */
    public static void setUserAttributes(final Map<String, Object> userAttributes) {
        AbbiCore.setUserAttributes(userAttributes);
    }

    /**
     * Used for set user attribute
     *
     * @param name
     * @param value
     */
    public static void setUserAttribute(final String name, final Object value) {
        AbbiCore.setUserAttribute(name, value);
    }

    /**
     * Used for send goal event
     *
     * @param goalName
     * @param goalAttributes - optional
     */
    public static void sendGoal(final String goalName, final Map goalAttributes) {
        // Goals sent from here are tagged "API"; a null goalAttributes becomes an empty map in
        // AbbiCore.sendGoal.
        AbbiCore.sendGoal(goalName, goalAttributes, "API");
    }

    /**
     * Used for clear all user private attributes
     */
    public static void clearPrivateUserAttributes() {
        AbbiCore.clearPrivateUserAttributes();
    }

    public static void setFlag(int flag) {
        // Takes the same codes as AbbiCore.applyDebugFlag; values without a case do nothing.
        AbbiCore.applyDebugFlag(flag);
    }

    /**
     * Use this method to show the promotion registered under the given promotionKey.
     *
     * @param promotionKey
     */
    public static void trigger(String promotionKey) {
        AbbiCore.trigger(promotionKey);
    }

    /**
     * Use this method to show the promotion registered under the given promotionKey.
     *
     * @param promotionKey
     * @param promotionContextId is optional parameter; when given, it is opened as the URL of a safe start
     *                           before the promotion is scheduled
     */
    public static void trigger(String promotionKey, String promotionContextId) {
        // A null or empty promotionContextId behaves like trigger(promotionKey).
        AbbiCore.trigger(promotionKey, promotionContextId);
    }


    /**
     * Use to get Application object
     *
     * @return Application object
     */
    public static synchronized Application getApp(){ return AbbiCore.resolveApp(); }

    /**
     * Campaign info listener
     */
    public interface WMCampaignInfoListener {
        /**
         * Set through setCampaignInfoListener, which hands it to PromotionManager.
         */
        void onCampaignDismissed(WMCampaignInfo campaignInfo);
    }
}
