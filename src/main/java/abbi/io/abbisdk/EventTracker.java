/*
 * Builds JSON stats for promotion and step impressions and clicks, then hands them to
 * SessionTracker.sendStatsEvent with an event type. Step events and trackPromotionClick work on a
 * PromotionFlow and finish through sendPromotionEvent; impressions and CTA clicks on a
 * WMPromotionObject finish through sendEvent. Both finishers add the promotion id, trigger,
 * triggering-campaign fields, revision and sequence id. Click events also save the click type
 * through updateClickEvents, and every method catches and logs its own exceptions so tracking
 * never throws to the caller.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.Map;

import org.json.JSONObject;

public class EventTracker {

    static void trackStepImpression(PromotionFlow promotionFlow, PromotionStep currentStep, PromotionStep prevStep){
        try {
            JSONObject stats = new JSONObject();
            // indexOf gives -1 for a step that is not in the flow's list, so an absent previous
            // step is reported as prev_step_idx -1.
            stats.put("step_idx", promotionFlow.getSteps().indexOf(currentStep));
            stats.put("prev_step_idx", promotionFlow.getSteps().indexOf(prevStep));
            // A step with a tooltip is reported as "Balloon"; any other step as "Spotlight".
            stats.put("content_type", currentStep.hasTooltip() ? "Balloon" : "Spotlight" );
            stats.put("play_reason", currentStep.getPromotionEventsData().getPlayReason());
            stats.put("play_count", currentStep.getPromotionEventsData().getPlayCount());
            sendPromotionEvent(promotionFlow, stats, SessionTracker.EventType.STEP_IMP);
        } catch (Exception e) {
            SdkLog.printException(e);
        }
    }

    static void trackStepClick(PromotionFlow promotionFlow, PromotionStep currentStep, PromotionStep prevStep, int clickReason){
        try {
            final JSONObject stats = new JSONObject();
            stats.put("clk_type", currentStep.getElement().getAction());
            stats.put("cta_id", currentStep.getElement().getCtaId());
            stats.put("step_idx", promotionFlow.getSteps().indexOf(currentStep));
            stats.put("prev_step_idx", promotionFlow.getSteps().indexOf(prevStep));
            // clk_reason is passed through unchanged from the caller's int.
            stats.put("clk_reason", clickReason);
            stats.put("content_type", currentStep.hasTooltip() ? "Balloon" : "Spotlight" );
            stats.put("play_reason", currentStep.getPromotionEventsData().getPlayReason());
            stats.put("play_count", currentStep.getPromotionEventsData().getPlayCount());

            sendPromotionEvent(promotionFlow, stats, SessionTracker.EventType.STEP_CLK);
        } catch (Exception e) {
            SdkLog.printException(e);
        }
    }

    static void trackPromotionClick(PromotionFlow promotionFlow, String clkType){
        try {
            final JSONObject stats = new JSONObject();
            final Map<String, Object> attributes = ActivityState.getInstance().getUserData().getAttributes();
            stats.put("clk_type", clkType);
            stats.put("content_type", promotionFlow.getCls().getContentType());
            stats.put("play_count", promotionFlow.getPromotionCount());
            // Unlike the step events, promotion clicks carry a snapshot of the user attributes
            // taken when the click is tracked.
            stats.put("__attributes__", new JSONObject(attributes));
            // The event is sent before the cast below, so a flow that is not a WMPromotionObject
            // still reports the click, and the cast failure only skips saving the click type.
            sendPromotionEvent(promotionFlow, stats, SessionTracker.EventType.PROMO_CLK);
            //save the click type
            updateClickEvents((WMPromotionObject) promotionFlow, clkType);
        } catch (Exception e) {
            SdkLog.printException(e);
        }
    }

    private static void sendPromotionEvent (PromotionFlow promotionFlow, JSONObject stats, SessionTracker.EventType eventType){
        try {
            stats.put("promotion_id", promotionFlow.getPromotionId());
            stats.put("trigger", promotionFlow.getPromotionEventsData().getTrigger());
            if(promotionFlow.getPromotionEventsData().isTriggeredByCampaign()) {
                // Only campaign-triggered promotions get these fields: a TRIGGER_API source
                // reports its trigger key, any other source reports the triggering promotion id as
                // decimal text, so 42 becomes "42".
                stats.put("triggering_campaign_id", promotionFlow.getPromotionEventsData().getPromotionSource() == PromotionEnums.PromotionSource.TRIGGER_API ? promotionFlow.getPromotionEventsData().getTriggerKey() : Long.toString(promotionFlow.getPromotionEventsData().getTriggeringPromotionId()));
                stats.put("triggering_campaign_type",promotionFlow.getPromotionEventsData().getTriggeringCampaignType());
            }
            stats.put("promotion_revision_id", promotionFlow.getPromotionRevisionId());
            stats.put("sequence_id", promotionFlow.getPromotionEventsData().getSequenceId());
            SessionTracker.getInstance().sendStatsEvent(eventType, stats);
        } catch (Exception e) {
            SdkLog.printException(e);
        }
    }


    static void trackPromotionImpression(WMPromotionObject promotionObject) {

        try {
            final JSONObject stats = new JSONObject();
            sendEvent(promotionObject, stats, SessionTracker.EventType.PROMO_IMP);
        } catch (Exception e) {
            SdkLog.printException(e);
        }
    }

    static void trackCtaClick(WMPromotionObject promotionObject, long ctaId, String clkType) {
        try {
            final JSONObject stats = new JSONObject();
            stats.put("clk_type", clkType);
            stats.put("cta_id", ctaId);

            sendEvent(promotionObject, stats, SessionTracker.EventType.PROMO_CLK);

            //save the click type
            updateClickEvents(promotionObject, clkType);

        } catch (Exception e) {
            SdkLog.printException(e);
        }
    }

    private static void updateClickEvents(WMPromotionObject promotionObject, String clkType) {
        try {
            // Launchers, preview mode and promotions started by another campaign do not have their
            // click type saved.
            if (promotionObject.isLauncher() || SdkStatus.getInstance().isPreviewMode() || promotionObject.getPromotionEventsData().isTriggeredByCampaign()) {
                SdkLog.debug("Don't updateEventPromotions (maybe,ok...)");
                return;
            }

            long promotionId = promotionObject.getPromotionId();

            KeyValueStore.getInstance().saveClickType(promotionId, clkType);

        } catch (Exception e) {
            SdkLog.error("Click type Event update FAILED , err %s", e.getLocalizedMessage());
        }
    }

    /**
     * Unlike sendPromotionEvent, this also adds content_type, play_count and the user attributes
     * itself, so its callers only supply event-specific fields.
     */
    private static void sendEvent(WMPromotionObject promotionObject, JSONObject stats, SessionTracker.EventType eventType) {
        try {
            final Map<String, Object> attributes = ActivityState.getInstance().getUserData().getAttributes();
            stats.put("promotion_id", promotionObject.getPromotionId());
            stats.put("trigger", promotionObject.getPromotionEventsData().getTrigger());
            if(promotionObject.getPromotionEventsData().isTriggeredByCampaign()) {
                stats.put("triggering_campaign_id", promotionObject.getPromotionEventsData().getPromotionSource() == PromotionEnums.PromotionSource.TRIGGER_API ? promotionObject.getPromotionEventsData().getTriggerKey() : Long.toString(promotionObject.getPromotionEventsData().getTriggeringPromotionId()));
                stats.put("triggering_campaign_type", promotionObject.getPromotionEventsData().getTriggeringCampaignType());
            }
            stats.put("content_type", promotionObject.getCls().getContentType());
            stats.put("play_count", promotionObject.getPromotionCount());
            stats.put("promotion_revision_id", promotionObject.getPromotionRevisionId());
            stats.put("sequence_id", promotionObject.getPromotionEventsData().getSequenceId());
            stats.put("__attributes__", new JSONObject(attributes));

            SessionTracker.getInstance().sendStatsEvent(eventType, stats);
        } catch (Exception e) {
            SdkLog.printException(e);
        }
    }
}
