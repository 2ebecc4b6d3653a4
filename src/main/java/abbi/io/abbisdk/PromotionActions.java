package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import org.json.JSONObject;

public class PromotionActions {

    public interface PromotionCallback {
        void onWalkthroughStep();
        void onPromotionLink(String clickType);
        void onAction(String clickType);
    }

    public static void handleClick(final long ctaId, final String uri, final WMPromotionObject promotionObject,
                                   final @NonNull PromotionCallback callback){

        // The trigger is recorded with the raw uri before the edit-mode check, so a CTA response
        // ignored in edit mode is still marked.
        if (!SdkStatus.getInstance().isPreviewMode()) {
            CtaTracker.getInstance().markTriggered(promotionObject.getPromotionId(), uri);
        }

        if (SdkStatus.getInstance().isEditMode() && isCtaResponse(uri)) {
            SdkLog.debug("Ignore action on edit state");
            return;
        }

        try {

            // clear the pending promotion
            PromotionRegistry.getInstance().setPendingPromotion(null);
            String clickType = uri;
            long promotionId = promotionObject.getPromotionId();

            promotionObject.setLastCta(clickType);
            promotionObject.setLastCtaId(ctaId);

            if (isSettingsLink(clickType)) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + ABBI.getApp().getPackageName()));
                ConfigManager.getInstance().getCurrentActivity().startActivityForResult(intent, 0);

            } else if (isPromotionLink(clickType)) {
                // A launcher click is attributed to the LAUNCHER source and anything else to
                // LINKED_PROMOTION; the method returns before onAction, so the callback sees only
                // onPromotionLink.
                handleLinkedPromotion(clickType, promotionObject.isLauncher() ? PromotionEnums.PromotionSource.LAUNCHER : PromotionEnums.PromotionSource.LINKED_PROMOTION, promotionId, promotionObject.getCls().getContentType());
                callback.onPromotionLink(clickType);
                return;
            } else if (isSafeStartLink(clickType)) {

                handleSafeStart(clickType, PromotionEnums.PromotionSource.SAFE_START, promotionId, promotionObject.getCls().getContentType());
            } else if (isCtaResponse(clickType)) {
                clickType = clickType.replace("abbi://", "");
            } else if (isWalkthroughLink(clickType)) {
                callback.onWalkthroughStep();
                return;
            } else {
                //custom link - not starting with abbi:// - opened with a view intent
                if (Uri.parse(clickType.toLowerCase()) != null) {
                    // The lowercase copy is used only in the check; the URL is opened as given.
                    openUrl(clickType);
                }
            }
            // Reached by the settings, safestart, CTA-response and custom-link branches; promotion
            // links and walkthrough steps have already returned.
            callback.onAction(clickType);
        } catch (Exception e) {
            SdkLog.error("Could not process clk. error: %s", e.getMessage());
        }
    }

    static boolean isPromotionLink(String clickType) {
        return clickType.startsWith("abbi://promotion");
    }

    public static boolean handleLinkedPromotion(String clickType, PromotionEnums.PromotionSource promotionSource, long triggeringPromotionId, String triggeringCampaignType) {
        if (SdkStatus.getInstance().isEditMode()) {
            SdkLog.debug("Do not handle linked promotion in edit state");
            return false;
        }
        boolean handled = false;
        try {
            String idString[] = clickType.split("promotion/");
            if (idString.length > 1) {
                long promotionId = Long.valueOf(idString[1]);
                WMPromotionObject promotionObject = PromotionRegistry.getInstance().getPromotionById(promotionId);
                // In preview mode the id is looked up in ElementStore instead.
                if (SdkStatus.getInstance().isPreviewMode()) {
                    promotionObject = ElementStore.getInstance().getPromotionById(promotionId);
                }
                if (promotionObject == null) {
                    SdkLog.error("Couldn't find promotion by id for linked promotion. click-type: %s", clickType);
                } else {
                    promotionObject.getPromotionEventsData().setTriggeringPromotionId(triggeringPromotionId);
                    promotionObject.getPromotionEventsData().setTriggeringCampaignType(triggeringCampaignType);
                    promotionObject.getPromotionEventsData().setSequenceId(promotionObject.getPromotionEventsData().getSequenceId() + 1);

                    InputFocusWatcher.reset();
                    PromotionManager promotionManager = PromotionManager.getInstance();
                    promotionManager.dismissAll();
                    PromotionRegistry.getInstance().setActive(false);
                    promotionManager.startPromotion(promotionObject, promotionSource);
                    handled = true;
                }
            }
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }

        return handled;
    }

    /**
     * When parseSafeStart returns null, nothing is opened or scheduled and the runner is not
     * paused.
     */
    public static void handleSafeStart(String clickType, PromotionEnums.PromotionSource promotionSource, long triggeringPromotionId, String triggeringCampaignType) {
        try {
            SafeStartData safeStartData = parseSafeStart(clickType);
            if (safeStartData != null) {
                // The runner is paused before the URL opens. The catch below resumes it when
                // scheduling the promotion throws.
                PromotionManager.pauseRunner();
                EventBus.getInstance().post("walkme.sdk.BUS_KEY_SAFE_START_URL_EXECUTED", null);
                PromotionActions.openUrl(safeStartData.getUrl());
                // A missing promotion_id decodes as an empty string; Long.valueOf then throws, and
                // the exception is logged here and the runner resumed.
                PromotionManager.getInstance().schedulePromotion(Long.valueOf(safeStartData.getPromotionId()), promotionSource, triggeringPromotionId, triggeringCampaignType);
            }
        } catch (Exception e) {
            SdkLog.debug("ERR handlePendingPromotionAction. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());
            PromotionManager.resumeRunner();
        }
    }

    static boolean isSafeStartLink(String clickType) {
        return clickType.startsWith("abbi://safestart");
    }

    static SafeStartData parseSafeStart(String clickType) {
        try {
            String idString[] = clickType.split("safestart/");
            if (idString.length > 1) {
                JSONObject jsonObject = ContentDecoder.decode(idString[1]);
                String url = jsonObject.optString("url");
                String pid = jsonObject.optString("promotion_id");

                return new SafeStartData(url, pid);
            }

        } catch (Exception e) {
            SdkLog.error("Error: %s", e.getMessage());
            PromotionManager.resumeRunner();
        }

        return null;
    }

    private static boolean isSettingsLink(String clickType) {
        return clickType.startsWith("abbi://settings");
    }

    private static boolean isWalkthroughLink(String clickType) {
        return clickType.startsWith("abbi://wt/step");
    }

    private static boolean isCtaResponse(String clickType) {
        boolean result = false;
        try {
            String actionAsUri = clickType.replace("abbi://", "");
            if (actionAsUri.equals("ok") || actionAsUri.equals("close") ||
                    actionAsUri.equals("maybe") || actionAsUri.equals("never")) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * The activity is started from the Application context, which Android only allows with
     * FLAG_ACTIVITY_NEW_TASK. Only ActivityNotFoundException is caught here; other exceptions go
     * back to the caller.
     */
    private static void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ABBI.getApp().startActivity(intent);

        } catch (ActivityNotFoundException e) {
            SdkLog.debug("ActivityNotFoundException. message: %s. stacktrace: %s", e.getMessage(), e.getStackTrace());

            if (url.startsWith("market://")) {
                String address;
                if (url.startsWith("market://details")) {
                    address = url.replace("market://", "http://play.google.com/store/apps/");
                } else if (url.startsWith("market://search")) {
                    address = url.replace("market://", "http://play.google.com/store/");
                } else {
                    address = url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(address));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ABBI.getApp().startActivity(intent);
            }
        }
    }
}
