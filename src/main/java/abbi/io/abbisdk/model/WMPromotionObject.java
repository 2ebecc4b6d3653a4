/*
 * The constructor reads a campaign's JSON once into fields. promotionWithData picks which subclass
 * to build, and toJson writes a subset of those fields back out. Capping combines this run's
 * in-memory display count with the impression count held in KeyValueStore. EventsData carries the
 * play source, the event state and the counters that the players set and the stats events read.
 * The per-play fields (last call to action, impression flag, display count) change only through
 * their setters.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.KeyValueStore;
import abbi.io.abbisdk.PromotionAction;
import abbi.io.abbisdk.PromotionEnums;
import abbi.io.abbisdk.PromotionFlow;
import abbi.io.abbisdk.PromotionStep;
import abbi.io.abbisdk.SdkLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base model of a campaign: its id, class, trigger, capping and priority from the campaign JSON,
 * its post actions, and the per-play state used by the decision pass and the stats events.
 */
public class WMPromotionObject {

    /**
     * The campaign class, sent in the JSON as the integer "type".
     */
    public enum PromotionType {
        /**
         * Declaration order is the wire format: fromValue indexes values() and toJson writes
         * ordinal(). So POPUP is 0, DIALOG 1, SURVEY 2, WALKTHROUGH 3 and LAUNCHER 4, and
         * reordering would change how existing JSON is read.
         */
        POPUP("popup", "Popup"),
        DIALOG("dialog", "Dialog"),
        SURVEY("survey", "Survey"),
        WALKTHROUGH("walkthrough", "Walkthrough"),
        LAUNCHER("launcher", "Launcher");

        private final String name;
        private final String contentType;

        PromotionType(String name, String contentType) {
            this.name = name;
            this.contentType = contentType;
        }

        public String getName() {
            return name;
        }

        public String getContentType() {
            return contentType;
        }

        static PromotionType fromValue(int value) {
            // Out-of-range values fall back to POPUP; for example 7 or -1 gives POPUP. A missing
            // "type" is read as 0, which is also POPUP.
            return value >= 0 && value < values().length ? values()[value] : POPUP;
        }
    }

    /**
     * When a campaign may show: on a matching screen (STATIC), when the statistics say the moment
     * is good (HAPPY_MOMENT), or only when the app asks for it by key (API).
     */
    public enum TriggerType {
        STATIC, HAPPY_MOMENT, API;

        static TriggerType fromValue(int value) {
            // For example 2 gives API, while 5 or -1 falls back to STATIC.
            return value >= 0 && value < values().length ? values()[value] : STATIC;
        }
    }

    /**
     * Protected so subclasses can set it; promotionWithData overwrites it to WALKTHROUGH for every
     * flow.
     */
    protected PromotionType mCls = PromotionType.POPUP;
    protected TriggerType mTrigger = TriggerType.STATIC;
    /**
     * Defaults to one impression when the JSON has no "cap"; -1 disables capping in
     * didReachCappingLimit.
     */
    protected int mCap = 1;
    protected long mPromotionId;
    private int priority;
    private String name = "";
    private boolean enabled = true;
    private String revisionId = "";
    private List<PromotionAction> actions = new ArrayList<>();
    private final EventsData eventsData = new EventsData();
    private String lastCta;
    private long lastCtaId;
    private boolean impressionSent;
    /**
     * Counts shows in this process only; the stored count is added only when the cap is checked.
     */
    private int displayCount;
    /**
     * Starts as an empty object, so getJson is not null for objects made with the no-argument
     * constructor.
     */
    private JSONObject json = new JSONObject();

    public WMPromotionObject() {
    }

    public WMPromotionObject(JSONObject data) {
        json = data;
        // Prefers "promotion_id", then "_id", then 0 when neither key is present.
        mPromotionId = data.optLong("promotion_id", data.optLong("_id"));
        mCls = PromotionType.fromValue(data.optInt("type"));
        mTrigger = TriggerType.fromValue(data.optInt("trigger"));
        mCap = data.optInt("cap", 1);
        priority = data.optInt("priority");
        name = data.optString("name");
        enabled = data.optBoolean("enabled", true);
        revisionId = data.optString("revision_id");
        // Keeps the raw number even when it is out of range. For example, trigger 9 gives mTrigger
        // STATIC but eventsData.trigger 9.
        eventsData.trigger = data.optInt("trigger");
        eventsData.triggerKey = data.optString("key");
        // Stays null when "event" is absent, so callers can tell a missing event from one that is
        // present.
        eventsData.triggerEvent = data.has("event") ? data.optString("event") : null;
        eventsData.locked = data.optBoolean("locked");
        eventsData.skippable = data.optBoolean("skippable");
        // Entries in "actions" that are not JSON objects are skipped, without any log.
        JSONArray actionsJson = data.optJSONArray("actions");
        if (actionsJson != null) {
            for (int i = 0; i < actionsJson.length(); i++) {
                JSONObject action = actionsJson.optJSONObject(i);
                if (action != null) {
                    actions.add(new PromotionAction(action));
                }
            }
        }
    }

    /**
     * A campaign with steps (or of the walkthrough class) becomes a PromotionFlow, any other one a
     * single-screen PromotionStep.
     */
    public static WMPromotionObject promotionWithData(JSONObject data) {
        int version = data.optInt("version");
        // A "type" of 3 or any "steps" array makes a flow, and a missing "type" leaves the choice
        // to "steps" alone. For example, {"type":0,"steps":[...]} yields a PromotionFlow whose
        // class is then forced to WALKTHROUGH.
        if (data.optInt("type", -1) == PromotionType.WALKTHROUGH.ordinal() || data.optJSONArray("steps") != null) {
            PromotionFlow flow = new PromotionFlow(data, version);
            flow.mCls = PromotionType.WALKTHROUGH;
            return flow;
        }
        // Any other campaign becomes one step built from the whole campaign JSON.
        return new PromotionStep(data, version, 0);
    }

    /**
     * Writes the id only as "_id", which the constructor reads through its fallback, and writes
     * the class and trigger as ordinals. Revision id, trigger key and event, locked and skippable
     * are not written, so re-reading this output resets them to their defaults.
     */
    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("_id", mPromotionId);
            out.put("name", name);
            out.put("type", mCls.ordinal());
            out.put("trigger", mTrigger.ordinal());
            out.put("cap", mCap);
            out.put("priority", priority);
            out.put("enabled", enabled);
            JSONArray actionsJson = new JSONArray();
            for (PromotionAction action : actions) {
                actionsJson.put(action.toJson());
            }
            out.put("actions", actionsJson);
        } catch (JSONException e) {
            // On an exception the object is returned with only the fields put before the failure.
            SdkLog.error("JSONException: " + e.getMessage());
        }
        return out;
    }

    /**
     * The campaign JSON this object was read from.
     */
    public JSONObject getJson() {
        return json;
    }

    public long getPromotionId() {
        return mPromotionId;
    }

    public void setPromotionId(long promotionId) {
        mPromotionId = promotionId;
    }

    public PromotionType getCls() {
        return mCls;
    }

    public TriggerType getTrigger() {
        return mTrigger;
    }

    public int getCap() {
        return mCap;
    }

    public int getPriority() {
        return priority;
    }

    public String getName() {
        return name;
    }

    /**
     * An enabled campaign is live for users, so power mode must not edit it.
     */
    public boolean isActive() {
        return enabled;
    }

    public boolean isWalkthrough() {
        return mCls == PromotionType.WALKTHROUGH;
    }

    public boolean isLauncher() {
        return mCls == PromotionType.LAUNCHER;
    }

    public EventsData getPromotionEventsData() {
        return eventsData;
    }

    public List<PromotionAction> getActions() {
        return actions;
    }

    public String getLastCta() {
        return lastCta;
    }

    public void setLastCta(String lastCta) {
        this.lastCta = lastCta;
    }

    public long getLastCtaId() {
        return lastCtaId;
    }

    public void setLastCtaId(long lastCtaId) {
        this.lastCtaId = lastCtaId;
    }

    public boolean wasImpressionSent() {
        return impressionSent;
    }

    public void setImpressionSent() {
        impressionSent = true;
    }

    /**
     * Stored impressions plus those of this run count against the cap; -1 means no cap.
     */
    public boolean didReachCappingLimit() {
        // A cap of -1 is never reached. A cap of 0 is reached at once, because 0 >= 0.
        if (mCap == -1) {
            return false;
        }
        // For example, with cap 3, one stored impression and two shows in this run: 1 + 2 = 3 >=
        // 3, so the limit is reached.
        int shown = displayCount;
        try {
            shown += KeyValueStore.getInstance().getImpressionCount(mPromotionId);
        } catch (Exception e) {
            // If the store cannot be read, only this run's count is checked, so the campaign may
            // show again up to the cap.
            SdkLog.error(e.toString());
        }
        return shown >= mCap;
    }

    public void increaseDisplayCount() {
        displayCount++;
    }

    public int getPromotionCount() {
        return displayCount;
    }

    public String getPromotionRevisionId() {
        return revisionId;
    }

    /**
     * Why and how this campaign (or step) is being played, as reported in its stats events.
     */
    public static class EventsData {
        /**
         * Until a player sets them, a play counts as STATIC with the DEFAULT event state.
         */
        private PromotionEnums.PromotionSource promotionSource = PromotionEnums.PromotionSource.STATIC;
        private PromotionEnums.EventState eventState = PromotionEnums.EventState.DEFAULT;
        private long triggeringPromotionId;
        private String triggeringCampaignType;
        private int trigger;
        private String triggerKey;
        private String triggerEvent;
        /**
         * Separate from the outer displayCount; it changes only through setDisplayCount.
         */
        private int displayCount;
        private int sequenceId;
        /**
         * The flag changes only through setReported; nothing in this class sets it.
         */
        private boolean reported;
        private boolean skippable;
        private boolean locked;

        public PromotionEnums.PromotionSource getPromotionSource() {
            return promotionSource;
        }

        public void setPromotionSource(PromotionEnums.PromotionSource source) {
            promotionSource = source;
        }

        /**
         * Campaigns the app or another campaign asked for are shown even off their own screens.
         */
        public boolean isForced() {
            // Only these four sources count as forced; STATIC and every other source must match
            // their own screen.
            return promotionSource == PromotionEnums.PromotionSource.TRIGGER_API
                    || promotionSource == PromotionEnums.PromotionSource.LINKED_PROMOTION
                    || promotionSource == PromotionEnums.PromotionSource.SAFE_START
                    || promotionSource == PromotionEnums.PromotionSource.CONNECT_TO_CAMPAIGN;
        }

        public boolean isTriggeredByCampaign() {
            // True for TRIGGER_API even with no triggering id, or for any source once a positive
            // triggering id is set.
            return promotionSource == PromotionEnums.PromotionSource.TRIGGER_API || triggeringPromotionId > 0;
        }

        public long getTriggeringPromotionId() {
            return triggeringPromotionId;
        }

        public void setTriggeringPromotionId(long id) {
            triggeringPromotionId = id;
        }

        public String getTriggeringCampaignType() {
            return triggeringCampaignType;
        }

        public void setTriggeringCampaignType(String type) {
            triggeringCampaignType = type;
        }

        public int getTrigger() {
            return trigger;
        }

        public String getTriggerKey() {
            return triggerKey;
        }

        public String getTriggerEvent() {
            return triggerEvent;
        }

        public int getDisplayCount() {
            return displayCount;
        }

        public void setDisplayCount(int count) {
            displayCount = count;
        }

        /**
         * A step shown more than once was brought back (for example after a screen change).
         */
        public boolean isUpdated() {
            // For example, a count of 1 gives false and a count of 2 gives true.
            return displayCount > 1;
        }

        public void setEventState(PromotionEnums.EventState state) {
            eventState = state;
        }

        public String getPlayReason() {
            // The state's enum constant name in lower case; for example, DEFAULT gives "default".
            return eventState.name().toLowerCase();
        }

        public int getPlayCount() {
            return displayCount;
        }

        public int getSequenceId() {
            return sequenceId;
        }

        public void setSequenceId(int id) {
            sequenceId = id;
        }

        public void setReported(boolean reported) {
            this.reported = reported;
        }

        public boolean isReported() {
            return reported;
        }

        public boolean isSkippable() {
            return skippable;
        }

        public boolean isLocked() {
            return locked;
        }
    }
}
