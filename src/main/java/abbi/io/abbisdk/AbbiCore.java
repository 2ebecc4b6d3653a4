/*
 * Holds the SDK's process-wide Application reference and drives startup. start reads the app
 * restrictions, creates the single instance (which logs and calls ConfigManager.init), then asks
 * SessionTracker for the app definition. The response, or the copy cached in SecureStorage when
 * the request fails, goes through processAppDefinition, which stores it, loads resources, applies
 * header-driven flags, and then either applies and caches it or shuts the SDK down. The other
 * static methods forward the user id, attributes, goals and triggers to ActivityState, GoalTracker
 * and the promotion classes. showPromotion turns a key into either a scheduled promotion or a
 * safestart link.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AbbiCore {

    /**
     * Volatile so a reference set on one thread is seen by others; it is written by the
     * constructor, setApp, or lazily by resolveApp, and processAppDefinition reads it directly to
     * unregister the lifecycle callbacks.
     */
    private static volatile Application app;
    /**
     * Only used as a guard: once set, later start calls return before building a second instance
     * or requesting the definition again.
     */
    private static AbbiCore instance;

    /**
     * Built only from start, and only on its first call; it overwrites the static app with the one
     * passed in before ConfigManager is initialized.
     */
    public AbbiCore(final String appId, final String appKey, Application app) {
        AbbiCore.app = app;

        Log.i(ABBI.class.getName(), "ABBI SDK (v" + ActivityState.getInstance().getSdkVersion() + ") Started with app : "
                + ActivityState.getInstance().getAppName() +
                " (v" + ActivityState.getInstance().getAppVersion() + ").  Abbi APP_ID = " + appId);

        ConfigManager.getInstance().init(appId, appKey, app);
    }


    /**
     * Returns the cached application; when none is cached it asks ActivityThread through
     * reflection. A failure is only logged and null is returned, so the next call tries again. It
     * is synchronized with setApp so the null check and the assignment do not interleave.
     */
    public static synchronized Application resolveApp() {
        if (app == null) {
            try {
                app = findCurrentApplication();
            } catch (Exception e) {
                SdkLog.info("Failed get APP from Reflection..");
            }
        }
        return app;
    }

    /**
     * Each call applies one setting, and any value outside the listed cases changes nothing.
     * Settings are not undone by later calls: a value of 1739 after 0 leaves the QA environment
     * selected and debug logging on.
     */
    public static void applyDebugFlag (int flag) {
        // flag values select a backend environment or switch on debug features
        switch (flag) {
            case 0:
                SdkClient.setEnvironment("QA");
                break;
            case 1111:
                SdkClient.setEnvironment("STAGING");
                break;
            case 2222:
                SdkClient.setEnvironment("DR");
                break;
            case 1234:
                PromotionManager.triggerWhenRestricted = true;
                break;
            case 1739:
                SdkLog.debugEnabled = true;
                break;
            case 9999:
                ResetHandler.getInstance().reset();
                break;
            case 17392:
                SdkLog.fileLoggingEnabled = true;
                break;
            case 8888:
                ConfigManager.getInstance().enableRotationDebug();
                break;
            case 1578:
                ConfigManager.getInstance().setDebugZooming(true);
                break;
        }
    }


    static void setCampaignListener(ABBI.WMCampaignInfoListener campaignInfoListener){
        PromotionManager.getInstance().setCampaignInfoListener(campaignInfoListener);
    }

    public static synchronized void setApp(Context context) {
        // The context must be the Application object itself; any other Context, such as an
        // Activity, fails the cast with a ClassCastException.
        app = (Application) context;
    }

    /**
     * Starts the SDK unless the application restrictions disable it.
     * Only the first call creates the instance and requests the app definition.
     *
     * @param appId, the first key passed to the SDK.
     * @param appKey, the second key passed to the SDK.
     * @param app, the application the SDK runs in
     */
    public static void start(String appId, String appKey, Application app) {

        // RestrictionsManager exists from API 21, so older devices skip this block and always
        // start. The block runs before the instance guard, so wmSDKOrg is applied again on
        // repeated calls, and a true wmSDKDisabled returns before any instance is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                RestrictionsManager myRestrictionsMgr = (RestrictionsManager) app.getApplicationContext().
                        getSystemService(Context.RESTRICTIONS_SERVICE);
                Bundle restrictions = myRestrictionsMgr.getApplicationRestrictions();
                if (restrictions.getBoolean("wmSDKDisabled", false)) {
                    return;
                }
                String org = restrictions.getString("wmSDKOrg", null);
                if (!TextUtils.isEmpty(org)) {
                    AbbiCore.setUserAttribute("wmSDKOrg", org);
                    ActivityState.getInstance().setOrganization(org);
                }
            } catch (Exception e) {
                // Any failure while reading the restrictions, for example a missing service, is
                // logged and startup continues as if there were no restrictions.
                SdkLog.error(e.getMessage());
            }
        }

        if(instance != null) return;
        instance = new AbbiCore(appId, appKey, app);

        // The definition is requested only after the constructor has run ConfigManager.init.
        requestAppDefinition();
    }


    public static void sendGoal(String event, final Map params, String type) {
        Map resolveAttrMap = params;
        // A null map is replaced with an empty one, so GoalTracker always receives a map; the
        // public ABBI.sendGoal passes the type "API".
        if (params == null) {
            resolveAttrMap = new HashMap<>();
        }
        GoalTracker.getInstance().trackGoal(event, resolveAttrMap, type);
    }


    /**
     * Used for set user attributes
     *
     * @param userAttributes
     */
    static void setUserAttributes(final Map<String, Object> userAttributes) {
        ActivityState.getInstance().getUserData().setAttributes(userAttributes);
    }

    /**
     * Used for set user attribute
     *
     * @param name
     * @param value
     */
    static void setUserAttribute(final String name, final Object value) {
        ActivityState.getInstance().getUserData().setAttribute(name, value);
    }

    /**
     * Shows the promotion registered under the given promotionKey.
     *
     * @param promotionKey
     */
    public static void trigger(String promotionKey) {
        showPromotion(promotionKey, null);
    }

    /**
     * Shows the promotion registered under the given promotionKey.
     *
     * @param promotionKey
     * @param promotionContextId is optional parameter; when given, it is opened as the URL of a safe start
     *                           before the promotion is scheduled
     */
    public static void trigger(String promotionKey, String promotionContextId) {
        showPromotion(promotionKey, promotionContextId);
    }

    /**
     * Used for set user Id
     *
     * @param userId
     */
    static void setUserId(final String userId) {
        ActivityState.getInstance().setUserId(userId);
    }

    /**
     * Used for set user private attributes
     *
     * @param privateUserAttributes
     */
    static void setPrivateUserAttributes(final Map<String, Object> privateUserAttributes) {
        try {
            // Each entry goes through setPrivateUserAttribute. A null map throws inside the try,
            // is logged, and sets nothing; entries stored before an exception stay stored.
            for (String attrKey : privateUserAttributes.keySet()) {
                final Object attrValue = privateUserAttributes.get(attrKey);
                setPrivateUserAttribute(attrKey, attrValue);
            }
        } catch (Exception exception) {
            SdkLog.error("Failed to setPrivateUserAttributes  , err " + exception.getLocalizedMessage());
        }
    }

    /**
     * Used for clear all user private attributes
     */
    static void clearPrivateUserAttributes() {
        try {
            // Empties, in place, the map returned by getPrivateAttributes rather than replacing
            // it.
            ActivityState.getInstance().getUserData().getPrivateAttributes().clear();
        } catch (Exception e) {
            SdkLog.error("Can't clearPrivateAttributes, err " + e.getLocalizedMessage());
        }
    }

    /**
     * Used for set user private attribute
     *
     * @param name,value
     *
     */
    static void setPrivateUserAttribute(final String name, final Object value) {
        ActivityState.getInstance().getUserData().getPrivateAttributes().put(name,value);
    }

    private static void showPromotion(final String promotionKey, String promotionContextId) {
        try {
            // Rejects an empty key. While the SDK is restricted it rejects every key, unless flag
            // 1234 turned on PromotionManager.triggerWhenRestricted.
            if (TextUtils.isEmpty(promotionKey)
                    || ((SdkStatus.getInstance().isRestricted()) && !PromotionManager.triggerWhenRestricted)) {
                SdkLog.error("Can't showPromotion [promotionKey : " + promotionKey + "] is not valid ", new Object[0]);
                return;
            }

            // Each link of the registry chain is null-checked, so an SDK that has not loaded
            // campaign data yet falls to the "does not exist" branch and does not throw.
            if (PromotionRegistry.getInstance() != null && PromotionRegistry.getInstance().getCampaignData() != null &&
                    PromotionRegistry.getInstance().getCampaignData().getPromotionsByKey() != null &&
                    PromotionRegistry.getInstance().getCampaignData().getPromotionsByKey().containsKey(promotionKey)) {
                SdkLog.info("showPromotion [promotionKey : " + promotionKey + "]" + "  found");

                final List<WMPromotionObject> promotions =
                        PromotionRegistry.getInstance().getCampaignData().getPromotionsByKey().get(promotionKey);
                if (promotions != null && promotions.size() > 0) {
                    if (promotionContextId != null && !promotionContextId.isEmpty()){

                        // parseSafeStart reads this back with ContentDecoder.decode and the same
                        // two keys, url and promotion_id.
                        final String safeStart = ContentDecoder.encode(
                                new JSONObject()
                                        .put("promotion_id",promotions.get(0).getPromotionId() )
                                        .put("url", promotionContextId).toString());

                        final String safeStartUrl = "abbi://safestart/" + safeStart;
                        PromotionActions.handleSafeStart(safeStartUrl,
                            PromotionEnums.PromotionSource.TRIGGER_API, 0, "");
                        // Returns here because handleSafeStart schedules the promotion itself
                        // after opening the URL.
                        return;
                    }
                    PromotionManager.getInstance().schedulePromotion(promotions.get(0).getPromotionId(),
                            PromotionEnums.PromotionSource.TRIGGER_API, 0, "");


                }
            } else {
                SdkLog.error("Can't showPromotion [promotionKey : " + promotionKey + "] key does not exist",
                        new Object[0]);
            }
        } catch (Exception e) {
            SdkLog.error("ERR  showPromotion [promotionKey : " + promotionKey + "] , err " + e.getLocalizedMessage());
        }
    }


    /**
     * Each stage has its own try, so a bad resources block or a bad header does not stop the
     * enabled check; the outer catch covers a failure in the AppDefinition constructor or in the
     * final apply step. viaCache is true only when loadCachedAppDefinition calls this, and that
     * path passes null headers; any exception the header lookup throws for them is caught by the
     * header block.
     */
    private static void processAppDefinition(JSONObject appDefinitionData
            , final Map<String, List<String>> headers, boolean viaCache){
        try {
            AppDefinition appDefinition = new AppDefinition(appDefinitionData);
            ActivityState.getInstance().setAppDefinition(appDefinition);

            try {
                final JSONObject ctxObject = appDefinitionData.getJSONObject("__ctx__");
                final JSONObject resourceJsonObject = ctxObject.getJSONObject("resources");
                AssetReader.loadResources(AbbiCore.resolveApp(), resourceJsonObject);
            } catch (JSONException e) {
                SdkLog.printException(e);
                SdkLog.error("Failed to parse resources: %s", e.getMessage());
            }

            try {
                final String abbiDebugHeader = HeaderUtils.getFirstValue(headers, "x-abbi-debug");
                final String userCls = HeaderUtils.getFirstValue(headers, "x-abbi-ucls");
                if (userCls != null){
                    ActivityState.getInstance().setUserCls(userCls);
                }
                // The presence of x-abbi-debug, whatever its value, applies RESET first and then
                // DEBUG_LOG.
                if (abbiDebugHeader != null) {
                    applyDebugFlag(ABBIFlags.RESET.getValue());
                    applyDebugFlag(ABBIFlags.DEBUG_LOG.getValue());
                }
            } catch (Exception e) {
                SdkLog.printException(e);
                SdkLog.error("Failed to parse resources: %s", e.getMessage());
            }

            // An enabled definition is applied and its raw JSON is saved under APP_DEF, which is
            // the key loadCachedAppDefinition reads. A disabled one shuts ConfigManager down and
            // unregisters it from the activity lifecycle callbacks; the cache is not written in
            // that case, so an earlier APP_DEF entry stays in storage.
            if (appDefinition.isEnabled()) {
                ConfigManager.getInstance().applyAppDefinition(appDefinition, viaCache);
                SecureStorage.getInstance().saveSecureString("APP_DEF", appDefinitionData.toString());
            } else {
                ConfigManager.getInstance().shutdown();
                //remove activity lifecycle callback
                app.unregisterActivityLifecycleCallbacks(ConfigManager.getInstance());

                SdkLog.debug("(!!!) ABBI SDK DISABLED");
            }
        } catch (Exception e) {
            SdkLog.error("Failed. error: %s", e.getMessage());
        }
    }

    /**
     * currentApplication is a static method, so it is invoked with a null receiver; any reflection
     * error is thrown to resolveApp, which logs it.
     */
    private static Application findCurrentApplication() throws Exception {
        Class<?> activityThreadClass;
        activityThreadClass = Class.forName("android.app.ActivityThread");
        Method method = activityThreadClass.getMethod("currentApplication");
        return (Application) method.invoke(null, (Object[]) null);
    }

    private static void requestAppDefinition() {
        try {
            SessionTracker.getInstance().getSdkStatus(new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject siteData, Map<String, List<String>> headers) {
                    processAppDefinition(siteData, headers, false);
                }

                @Override
                public void onFailure(JSONObject response) {
                    SdkLog.error("Failed to request ABBIInner first request.");
                    //if the request failed, fall back to the cached definition
                    if(response == null)
                        loadCachedAppDefinition();
                }
            });

        } catch (Exception e) {
            SdkLog.error("Failed. error: %s", e.getMessage());
        }
    }

    /**
     * A storage error is logged and treated like a missing entry; only a stored definition is
     * processed, with null headers and viaCache set to true.
     */
    private static void loadCachedAppDefinition() {
        JSONObject appDefinitionData = null;
        try{
            appDefinitionData = SecureStorage.getInstance().getJson("APP_DEF");
        }catch (Exception e){
            SdkLog.error(e.getLocalizedMessage());
        }

        if(appDefinitionData != null) {
            processAppDefinition(appDefinitionData, null, true);
        }
    }
}
