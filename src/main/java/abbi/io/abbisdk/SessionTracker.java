/*
 * Keeps one process-wide record of the user's current and previous screen and reports analytics
 * events to the stats server. Screen changes come from activity, list, tab and JS-bridge
 * callbacks. Each one stores the old name in lastView, updates the ViewTracker, then runs
 * sendViewTransitionInternal, which closes the previous path entry's duration, appends the new
 * view, bumps its visit count and posts a view-transition event. Every stats event carries the
 * view and action paths, each capped at 20 entries and written as label:duration pairs. Events
 * whose post fails go into an EventQueue, which is drained batch by batch after a data-fetched bus
 * event, with retries limited to five. The class also fetches promotions and app status and posts
 * goal and crash-log events.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers on the event bus in init, and with JsBridgeManager once the bridge-loaded event
 * arrives, so web content can report view name changes and detaches.
 */
public class SessionTracker implements EventBus.BusListener,  WMJsBridgeInterface.ViewListener {
    
    /**
     * Created lazily by getInstance with no locking.
     */
    private static SessionTracker instance;
    /**
     * Visit count per raw view name, read by isViewRevisited; init counts the starting view once.
     */
    private HashMap<String, Integer> viewCounts;
    public SdkClient apiClient;
    private ViewTracker viewTracker;
    /**
     * Name of the view before the pending change. Callers set it just before updating viewTracker;
     * null makes the transition fall back to previousView.
     */
    private String lastView;
    /**
     * View left by the last real transition, sent as from_view and prev_view; empty after init.
     */
    private String previousView;
    /**
     * Incremented when a view path entry is appended and decremented when the oldest is dropped;
     * startSession sets it to 0 without clearing viewPath.
     */
    private int viewsCount;
    /**
     * Recent views as hashed name plus time spent, oldest first, at most 20 entries.
     */
    private ArrayList<PathEntry> viewPath;
    /**
     * Recent interactions, oldest first, at most 20 entries; each duration is the clock value at
     * the interaction.
     */
    private ArrayList<PathEntry> actionPath;
    /**
     * When false, sendStatsEvent returns before building anything, which also silences goals,
     * interactions and transitions.
     */
    private boolean enabled = true;
    /**
     * Holds events whose posts failed; init creates it only when null, so it and its contents
     * survive reset.
     */
    private EventQueue eventQueue;
    /**
     * Failed batch sends so far; shared by all batches and reset to 0 only by a successful send.
     */
    private int retryCount;

    /**
     * All state is built in init, which reset runs again.
     */
    private SessionTracker() {
        init();
    }
    
    public static SessionTracker getInstance() {
        if (instance == null) instance = new SessionTracker();
        return instance;
    }

    /**
     * Joins entries as label:duration separated by '|'. For example, entries (a,3) and (b,0) give
     * "a:3|b:0", and an empty list gives "".
     */
    private String buildPathString(ArrayList<PathEntry> path) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < path.size(); i++) {
                PathEntry pe = path.get(i);
                sb.append(pe.getLabel());
                sb.append(':');
                sb.append(pe.getDuration());
                sb.append('|');
            }
            // Drops the trailing '|'; empty output is left as is.
            if (sb.length() > 1) sb.setLength(sb.length() - 1);
        } catch (Exception e) {
            SdkLog.error("Failed to getCodedUserPath" + e.getLocalizedMessage());
        }
        return sb.toString();
    }

    /**
     * Appends a hashed interaction label to actionPath, dropping the oldest entry once there are
     * more than 20.
     */
    private void addActionToPath(ElementType type, String label) {
        // Do not add empty labels to action path
        if (label == null || label.isEmpty()) return;
        try {
            // The stored duration is the current clock value cast to int, not a time spent on the
            // action.
            int duration = (int) ActivityState.getInstance().getCurrentTime();
            // Uses the same label format that sendInteraction puts in the event, so path and event
            // agree.
            PathEntry pathEntry = new PathEntry(createInteractionLabel(type, label), duration);
            this.actionPath.add(pathEntry);
            // Remove first item if path size exceeds limit
            if (this.actionPath.size() > 20) this.actionPath.remove(0);
        } catch (Exception e) {
            SdkLog.debug("===ERR addActionToPath " + e.getLocalizedMessage());
        }
    }

    /**
     * Posts one batch to the events path. On success it clears the sent events and polls the next
     * batch, so the queue drains one batch at a time until pollBatch returns null.
     */
    private void sendQueuedEvents(final JSONArray events) {
        this.apiClient.post(events, this.apiClient.getStatsUrl() + "events", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse,  Map<String, List<String>> extraInfo) {
                eventQueue.clearSent();
                retryCount = 0;
                flushEventQueue();
            }
            @Override
            public void onFailure (JSONObject jsonResponse) {
                // Resends the same batch only when the failure carries a response body and fewer
                // than five retries have been used. A null response, or a spent count, stops the
                // drain until the next flush.
                if (jsonResponse != null && retryCount < 5) {
                    retryCount++;
                    sendQueuedEvents(events);
                }
            }
        });
    }

    private String createInteractionLabel(ElementType type, String label)  {
        StringBuilder strBuilder = new StringBuilder();
        try {
            strBuilder.append(Hasher.hash(viewTracker.getViewName()));
            strBuilder.append(type.getTag());
            strBuilder.append(Hasher.hash(label));
        } catch (Exception e) {
            SdkLog.error("==ERR Failed to createInteractionLabel " + e.getLocalizedMessage());
        }
        return strBuilder.toString();
    }
    
    /**
     * A missing or non-positive count restarts at 1; otherwise one is added.
     */
    private void incrementViewCount(String view) {
        Integer count = viewCounts.get(view);
        if (count != null && count >= 1)  {
            viewCounts.put(view, count + 1);
        } else {
            viewCounts.put(view, 1);
        }
    }

    /**
     * Rebuilds the API client, paths, counts and view tracker, and registers with the event bus
     * each time it runs, including from reset.
     */
    private void init() {
        this.apiClient = new SdkClient();
        viewPath = new ArrayList();
        actionPath = new ArrayList();
        viewCounts = new HashMap<>();
        viewTracker = new ViewTracker();
        // increment for this view first time
        incrementViewCount(viewTracker.getViewName());
        // Empty rather than null, so getViewsPath and the lastView fallback have a string to work
        // with.
        previousView = "";
        viewsCount = 0;
        retryCount = 0;
        EventBus.getInstance().register(this,
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");
        // Keeps the existing queue and its pending events across reset.
        if (this.eventQueue == null) {
            initEventQueue();
        }
    }
    
    /**
     * Queue size, batch size and retry limit are read from ConfigManager only when the queue is
     * created.
     */
    private void initEventQueue() {
        int maxEventQueueSize = ConfigManager.getInstance().getQueueLimit();
        int maxBatchSize = ConfigManager.getInstance().getBatchSize();
        int maxTransmitsNum = ConfigManager.getInstance().getRetryLimit();
        this.eventQueue = new EventQueue(maxEventQueueSize, maxBatchSize, maxTransmitsNum);
    }

    /**
     * Starts a drain; a null batch means there is nothing to send.
     */
    private void flushEventQueue() {
        JSONArray batch = this.eventQueue.pollBatch();
        if (batch != null) {
            sendQueuedEvents(batch);
        }
    }

    /**
     * Callers must set lastView to the old name before updating viewTracker. Otherwise this sees
     * no change. After a detach the old name is null and the detached view is the one left.
     */
    private synchronized void sendViewTransitionInternal()  {
        try {
            // For example, detaching view A and then getting A again compares A with A and sends
            // nothing.
            if (lastView == null) lastView = previousView;
            // NO-OP in case the view name is the same from previous view
            if (TextUtils.equals(lastView, viewTracker.getViewName())) {
                return;
            }
                
            // Set before any event is built, so the transition event's from_view names the view
            // just left.
            previousView = lastView;
            SdkLog.debug("sendViewTransition() current view: %s. previous: %s", viewTracker.getViewName(), previousView);
            ResetHandler.getInstance().startScreen();
            // Order matters. The old last entry gets its duration before the new view is appended,
            // and the event is sent before updateTimeInView restarts the view clock, so
            // view_duration in the event is the time spent in the old view.
            updatePreviousViewTime();
            addViewToPath();
            incrementViewCount(viewTracker.getViewName());
            
            sendStatsEvent(EventType.VIEW_TRANSITION, null);
            // Stamps now as the entry time of the new view for later getViewDuration calls.
            updateTimeInView();

            SdkLog.debug("sendViewTransitionDataToServer [ prevView: " + previousView +" ,curView: " + viewTracker.getViewName()
                    + " ] was sent! ");
            PromotionRegistry.getInstance().refreshPromotions();
        } catch (Exception e) {
            SdkLog.error("===ERR sendViewTransitionDataToServer " + e.getMessage());
        }
    }
    
    private void addViewToPath() {
        try {
            // Skips an empty view name, so unnamed views never enter the path.
            if (viewTracker == null || viewTracker.getViewName().isEmpty()) return;
            // Duration starts at 0 and is filled in by updatePreviousViewTime on the next transition.
            PathEntry pathEntry = new PathEntry(Hasher.hash(viewTracker.getViewName()), 0);
            viewPath.add(pathEntry);
            // viewsCount follows every append and every removal in this method.
            viewsCount++;
            // Remove first item if path size exceeds limit
            if (viewPath.size() > 20) {
               viewPath.remove(0);
               viewsCount--;
            }
        } catch (Exception e) {
            SdkLog.error("===ERR addViewToPath " + e.getLocalizedMessage());
        }
    }
    
    /**
     * Writes the time spent in the view being left into the last path entry and returns it.
     * Returns 0 for an empty path or on error. Must run before updateTimeInView, or the duration
     * would be measured from the new view's start.
     */
    private int updatePreviousViewTime() {
        try {
            int index = this.viewPath.size() -1;
            if (index == -1) return 0;
            int previousViewTime = getViewDuration();
            this.viewPath.get(index).setDuration(previousViewTime);
            return previousViewTime;
        } catch (Exception e) {
            SdkLog.error("===ERR updatePreviewTime " + e.getLocalizedMessage());
            return 0;
        }
    }
    
    private void updateTimeInView() {
        try {
            // getViewDuration measures from the later of this value and the session start.
            int timeInView = (int) ActivityState.getInstance().getCurrentTime();
            ActivityState.getInstance().setTimeInView(timeInView);
        } catch (Exception e) {
            SdkLog.error("===ERR updateTimeInView " + e.getLocalizedMessage());
        }
    }

    /**
     * Same order as the other entry points: capture the old name, update from the list position,
     * then compare and send.
     */
    public void sendListViewTransition(int index) {
        try {
            Activity activity = ConfigManager.getInstance().getCurrentActivity();
            lastView = viewTracker.getViewName();
            viewTracker.updateFromList(index, activity);
            sendViewTransitionInternal();
        } catch (Exception e) {
            SdkLog.error("===ERR sendListOrRecyclerViewTransition" + e.getMessage());
        }
    }

    /**
     * Sends the base event with a request to promotions/<id> on the rtapi URL, logs the result and
     * forwards both outcomes unchanged to the caller's callback.
     */
    public void getPromotionById(long promoId, ResponseCallback callback) {
        JSONObject body = ActivityState.getInstance().createBaseEvent();
        apiClient.get(body, apiClient.getRtapiUrl() + "promotions/" + promoId , new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse,  Map<String, List<String>> extraInfo) {
                SdkLog.debug("getPromotions Success");
                callback.onSuccess(jsonResponse, extraInfo);
            }
            @Override
            public void onFailure (JSONObject jsonResponse) {
                SdkLog.error("getPromotions FAILED");
                callback.onFailure(jsonResponse);
            }
        });
    }
    
    /**
     * Like getPromotionById but for the promotions path, with no id.
     */
    public void getPromotions(ResponseCallback callback) {
        JSONObject body = ActivityState.getInstance().createBaseEvent();
        String baseUrl = apiClient.getRtapiUrl();
        SdkLog.debug("getPromotions Event-manager");
        apiClient.get(body, baseUrl + "promotions" , new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse,  Map<String, List<String>> extraInfo) {
                SdkLog.info("getPromotions Success Event-manager");
                callback.onSuccess(jsonResponse, extraInfo);
            }
            @Override
            public void onFailure (JSONObject jsonResponse) {
                SdkLog.error("getPromotions FAILED Event-manager");
                callback.onFailure(jsonResponse);
            }
        });
    }

    /**
     * A missing stored timestamp gives false. For example, seen at 100 with the last reset at 200
     * gives true here and false from isPromoSeenSince; equal values give false from both.
     */
    public boolean isPromoSeenBefore(long promoId) {
        // True when the promo has a seen timestamp older than the latest promo reset
        long lastResetTimestamp = ActivityState.getInstance().getPromoResetTime();
        Long seenTimestamp;
        if ((seenTimestamp = (Long) KeyValueStore.getInstance().get("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promoId))) != null) {
            if (seenTimestamp < lastResetTimestamp) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mirror of isPromoSeenBefore: true only when the stored seen timestamp is strictly later
     * than the latest reset; a missing or equal timestamp gives false.
     */
    public boolean isPromoSeenSince(long promoId) {
        long lastResetTimestamp = ActivityState.getInstance().getPromoResetTime();
        Long seenTimestamp;
        if ((seenTimestamp = (Long) KeyValueStore.getInstance().get("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(promoId))) != null) {
            if (seenTimestamp > lastResetTimestamp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the action first, so the event's action_path already contains it. A null or empty
     * label is still sent as an event but is not added to the path.
     */
    public void sendInteraction(ElementType element, String label, String loc) {
        // Add label to action path
        addActionToPath(element, label);
        try {
            JSONObject data = new JSONObject();
            data.put("element", element);
            data.put("label", createInteractionLabel(element, label));
            data.put("loc_label", loc);
            sendStatsEvent(EventType.INTERACTION, data);
        } catch (Exception e) {
            SdkLog.printException(e);
        }
    }
    
    /**
     * Builds the base event with view, path, session and network fields, lets data override any of
     * them, and posts it to the events path. It then posts a user payload derived from the same
     * event when one is built.
     */
    public void sendStatsEvent(EventType eventType, JSONObject data) {
        if (!this.enabled) return;
        
        JSONObject event = ActivityState.getInstance().createBaseEvent();
        try {
            event.put("type", eventType.getName());
            event.put("to_view", viewTracker.getViewName());
            event.put("from_view", previousView);
            event.put("views_cnt", viewsCount);
            event.put("path", buildPathString(viewPath));
            event.put("action_path", buildPathString(actionPath));
            event.put("session_id", ActivityState.getInstance().getSessionId());
            // Only here are single quotes stripped from pdr; sendErrorLog sends it as is.
            event.put("pdr", ActivityState.getInstance().getPdr().replace("'", ""));
            event.put("ssid", ActivityState.getInstance().getSsid());
            event.put("timezone", ActivityState.getInstance().getTimezone());
            event.put("network", ActivityState.getInstance().getNetwork());
            event.put("goals", ContentDecoder.join(GoalTracker.getInstance().getGoals(), 20, "|"));
            // During a view transition this is still the old view's time, because updateTimeInView
            // runs after this call.
            event.put("view_duration", getViewDuration());
            event.put("offline", "0");
            // Keys from data are copied last, so they replace same-named fields; sendGoal relies
            // on this for its base-event fields.
            if (data != null) {
                Iterator keys = data.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    event.put(key, data.opt(key));
                }
            }
        } catch (Exception e) {
            // A failed put is logged, and the partly built event is still posted.
            SdkLog.error(e.toString());
        }
        this.apiClient.post(event, this.apiClient.getStatsUrl() + "events", new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject response,  Map<String, List<String>> extraInfo) {
                // After a background event is delivered, the queue's flush is also called.
                if (eventType == EventType.APP_ENTERED_BG) {
                    SdkLog.debug("sendStatsEvent httpCallCompletedWithOk APP_ENTERED_BG");
                    eventQueue.flush();
                }
            }
            @Override
            public void onFailure(JSONObject response) {
                SdkLog.error("sendStatsEvent FAILED");
                // A failed event is kept in the queue for a later batch send; a background event
                // also calls flush right away.
                if (event != null) {
                    eventQueue.enqueue(event);
                    if (eventType == EventType.APP_ENTERED_BG) {
                        eventQueue.flush();
                    }
                }
            }
        });
        try {
            // Built from the event just posted; a null payload means no user post.
            JSONObject userPayload = ActivityState.getInstance().getUserData().buildUserPayload(event);
            if (userPayload != null) {
                this.apiClient.post(userPayload, this.apiClient.getStatsUrl() + "users", new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonResponse,  Map<String, List<String>> extraInfo) {
                        SdkLog.debug("sendViewTransition Success");
                    }
                    @Override
                    public void onFailure (JSONObject jsonResponse) {
                        SdkLog.error("sendViewTransition FAILED");
                        // Queued with the stats events; queued batches are posted to the events
                        // path by sendQueuedEvents.
                        eventQueue.enqueue(userPayload);
                    }
                });
            }
        } catch (Exception e){
            SdkLog.error(e.toString());
        }
    }


    /**
     * Synchronized on this instance like sendViewTransitionInternal. Publishes the new name to
     * ViewNameRegistry before the transition is checked.
     */
    public synchronized void sendActivityViewTransition(Activity activity)  {
        try {
            lastView = viewTracker.getViewName();
            viewTracker.updateFromActivity(activity);
            ViewNameRegistry.getInstance().setCurrentView(viewTracker.getViewName());
            sendViewTransitionInternal();
        } catch (Exception e) {
            SdkLog.error("===ERR sendViewTransition" + e.getMessage());
        }
    }
    
    /**
     * Only passes the flag to ViewTracker; whether stats are sent is set separately by setEnabled.
     */
    public void setViewTrackingEnabled(Boolean enabled) {
        viewTracker.setTrackingEnabled(enabled);
    }
    
    @Override
    public void onBusEvent(String eventName, Bundle args) {
        switch (eventName) {
            case "walkme.sdk.DATA_FETCHED":
                flushEventQueue();
                break;
            case "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED":
                JsBridgeManager.getInstance().addScreenListener(this);
                break;
        }
    }

    @Override
    public void onViewNameChanged(String viewName) {
        if (viewName != null) {
            viewName = ContentDecoder.normalize(viewName);
            lastView = viewTracker.getViewName();
            viewTracker.setViewName(viewName);
            ViewNameRegistry.getInstance().setCurrentView(viewTracker.getViewName());
            sendViewTransitionInternal();
        }
    }

    @Override
    public void onNavigationEvent(String navData) {}
    
    @Override
    public void onViewDetached() {
        previousView = viewTracker.getViewName();
        viewTracker.setViewName(null);
    }

    @Override
    public void onBridgeMapReceived(HashMap<String, WMJsBridgeInterface.BridgeHandler> bridgeMap) {}

    /**
     * The current view is already counted, so it needs two visits; any other view needs one. For
     * example, with a count of 1, the current view gives false and another view gives true. An
     * empty or never-seen name gives false.
     */
    public boolean isViewRevisited(String viewClassName) {
        if (TextUtils.isEmpty(viewClassName)) return false;
        boolean isInCurrentView = viewClassName.equals(viewTracker.getViewName());
        if (viewCounts.get(viewClassName) != null) {
            Integer count = viewCounts.get(viewClassName);
            if (count != null) {
                if (isInCurrentView) {
                    return count > 1;
                } else {
                    return count >= 1;
                }
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive match against the current view name; an empty argument gives false.
     */
    public boolean isInView(String viewClassName) {
        if (TextUtils.isEmpty(viewClassName)) return false;
        boolean isInCurrentView = viewClassName.equals(viewTracker.getViewName());
        SdkLog.debug(" Eval : isInView() mCurrentView [ " + viewTracker.getViewName() + "] viewClassName [" + viewClassName + "] ==> isInCurrentView [" + isInCurrentView + "]");
        return isInCurrentView;
    }

    public String getCurrentView() {
        return this.viewTracker.getViewName();
    }

    /**
     * Captures the old name, updates from the tab position of the current activity, then compares
     * and sends.
     */
    public void sendTabbedViewTransition(int position) {
        try {
            Activity activity = ConfigManager.getInstance().getCurrentActivity();
            lastView = viewTracker.getViewName();
            viewTracker.updateFromTab(position, activity);
            sendViewTransitionInternal();
        } catch (Exception e) {
            SdkLog.error("===ERR sendTabbedViewTransition" + e.getMessage());
        }
    }
    
    /**
     * Applies any saved server locations before calling the apps path. If a failure response
     * carries locations, they are saved, applied and the request is repeated, which recurs for as
     * long as failures keep returning locations. The caller sees a failure only for a null
     * response or one without locations.
     */
    public void getSdkStatus(ResponseCallback callback) {
        JSONObject body = ActivityState.getInstance().createBaseEvent();
        try {
            String savedEnv = KeyValueStore.getInstance().getString("APP_URL_REDIRECT_GDPR", "env");
            if (!TextUtils.isEmpty(savedEnv)) {
                SdkClient.updateServers(new JSONObject(savedEnv));
            }
        } catch (Exception e) {
            SdkLog.error(e.getLocalizedMessage());
        }
        apiClient.get(body, apiClient.getRtapiUrl() + "apps" , new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject jsonResponse,  Map<String, List<String>> extraInfo) {
            SdkLog.debug("getIsSDKEnabled Success");
            callback.onSuccess(jsonResponse, extraInfo);
        }
        @Override
        public void onFailure (JSONObject jsonResponse) {
            SdkLog.error("getIsSDKEnabled FAILED");
            try {
                if (jsonResponse == null) {
                    callback.onFailure(jsonResponse);
                } else if ((jsonResponse.optJSONObject("locations")) != null){
                    JSONObject environment = jsonResponse.optJSONObject("locations");
                    if (environment != null) {
                        KeyValueStore.getInstance().put("APP_URL_REDIRECT_GDPR", "env", environment.toString());
                        SdkClient.updateServers(environment);
                    }
                    getSdkStatus(callback);
                } else {
                    callback.onFailure(jsonResponse);
                }
            } catch (Exception e) {
                SdkLog.error("getIsSDKEnabled FAILED " + e.getLocalizedMessage());
            }
        }
        });
    }

    /**
     * Resets the view counter but keeps viewPath and actionPath, then sends a session-started
     * event.
     */
    public void startSession() {
        this.viewsCount = 0;
        sendStatsEvent(EventType.SESSION_STARTED, null);
    }

    /**
     * getName returns the value sent as the event "type".
     */
    public enum EventType {
        SESSION_STARTED("session_started"),
        APP_ENTERED_FG("app_entered_fg"),
        APP_ENTERED_BG("app_entered_bg"),
        PROMO_IMP("promo_imp"),
        PROMO_CLK("promo_clk"),
        STEP_IMP("step_imp"),
        STEP_CLK("step_clk"),
        INTERACTION("interaction"),
        GOAL("goal"),
        VIEW_TRANSITION("view_transition"),
        MONITORING_VIEW("monitoring_view"),
        MONITORING_ELEMENT("monitoring_element");

        private final String name;

        EventType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * Its letter is embedded in interaction labels to tell element kinds apart.
     */
    public enum ElementType {
        BUTTON("b"),
        IMAGE("i"),
        TEXT("t"),
        WEBVIEW("W"),
        VIEW("v");

        private final String tag;

        ElementType(String tag) {
            this.tag = tag;
        }

        /**
         * Button is tested inside the TextView branch because Button extends TextView; the order
         * makes buttons win over plain text. Any other view maps to VIEW.
         */
        public static ElementType fromView(View view) {
            if (view instanceof TextView) {
                if (view instanceof Button) {
                    return ElementType.BUTTON;
                } else {
                    return ElementType.TEXT;
                }
            } else if (view instanceof ImageView) {
                return ElementType.IMAGE;
            } else if (view instanceof WebView) {
                return ElementType.WEBVIEW;
            }
            return ElementType.VIEW;
        }

        public String getTag() {
            return "@" + tag + "@";
        }
    }
    
    /**
     * Posts a simulation bus message when the SDK is active with goal simulation enabled, then
     * sends a goal event and records the goal name.
     */
    public void sendGoal(String goalName, JSONObject data, String goalTrigger) {
        try {
            if (SdkStatus.getInstance().isActive()) {
                if (SdkStatus.getInstance().isGoalSimulationEnabled()) {
                    Bundle args = new Bundle();
                    args.putString("goalName", goalName);
                    EventBus.getInstance().post("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", args);
                }
            }
            // Null attributes become an empty object, so __attributes__ is always present in the
            // event.
            if (data == null) {
                data = new JSONObject();
            }
            JSONObject bodyObject = new JSONObject();
            bodyObject.put("__attributes__", data);
            bodyObject.put("goal_id", goalName);
            if (goalTrigger != null) {
                bodyObject.put("trigger", goalTrigger);
            }
            // Goal fields go into a base event, which sendStatsEvent copies over its own fields.
            JSONObject event = ActivityState.getInstance().createBaseEvent();
            Iterator keys = bodyObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object value;
                // A workaround to handle weird case of goal attributes serialization
                if (key.equals("__attributes__")) {
                    key = "__attributes__";
                    value = bodyObject.optJSONObject(key);
                } else {
                    // Every other value is sent as a string, with "-1" when it is missing.
                    value = bodyObject.optString(key, "-1");
                }
                event.put(key, value);
            }
            sendStatsEvent(EventType.GOAL, event);
            // Added after sending, so the event's goals field does not yet include this goal.
            GoalTracker.getInstance().getGoals().add(goalName);
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    /**
     * Posts a crash log to the logs path with thread, exception class and message, the first 20
     * stack frames and the current paths. A failure is only logged; it is not queued.
     */
    public void sendErrorLog(Thread thread, Throwable exception) {
        JSONObject bodyObject = ActivityState.getInstance().createBaseEvent();
        try {
            bodyObject.put("thread", thread);
            bodyObject.put("log_type", "Error");
            bodyObject.put("msg_type", exception.getClass().getName());
            bodyObject.put("msg_name", exception.getMessage());
            bodyObject.put("pdr", ActivityState.getInstance().getPdr());
            bodyObject.put("ssid", ActivityState.getInstance().getSsid());
            bodyObject.put("timezone", ActivityState.getInstance().getTimezone());
            bodyObject.put("network", ActivityState.getInstance().getNetwork());
            bodyObject.put("view_duration", getViewDuration());
            StringBuilder strBuilder = new StringBuilder();
            // Each frame is followed by "-->", so three frames give f0-->f1-->f2-->.
            for (int i = 0; i < 20 && i < exception.getStackTrace().length; i++) {
                strBuilder.append(exception.getStackTrace()[i]);
                strBuilder.append("-->");
            }
            bodyObject.put("msg_content", strBuilder.toString());
            bodyObject.put("cur_view", viewTracker.getViewName());
            bodyObject.put("prev_view", previousView);
            bodyObject.put("path", buildPathString(viewPath));
            bodyObject.put("action_path", buildPathString(actionPath));
        } catch (Exception e) {
            SdkLog.printException(e);
            SdkLog.error("==ERR Failed to send error log " + exception.getLocalizedMessage());
        }
        this.apiClient.post(bodyObject, this.apiClient.getStatsUrl() + "logs", new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonResponse,  Map<String, List<String>> extraInfo) {
                SdkLog.info("sendErrorLog Success");
            }
        
            @Override
            public void onFailure (JSONObject jsonResponse) {
                SdkLog.error("sendErrorLog FAILED");
            }
        });
    }

    /**
     * Only gates sendStatsEvent and its callers; error logs and promotion or status requests still
     * go out.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * init keeps the event queue and counts the current view again; the current view is then
     * seeded as the first path entry.
     */
    public void reset() {
        this.init();
        this.addViewToPath();
    }

    public SdkClient getApiClient() {
        return apiClient;
    }

    /**
     * Returns "previous|current" with raw names, or "" when either is empty; for example, Home and
     * Cart give "Home|Cart".
     */
    public String getViewsPath() {
        String viewPath = "";
        try {
            if (viewTracker.getViewName().isEmpty() || previousView.isEmpty()) return "";
            viewPath = previousView + "|" + viewTracker.getViewName();
        } catch (Exception e) {
            SdkLog.error("Failed to getCurrentViewsPathCRC32" + e.getLocalizedMessage());

        }
        return viewPath;
    }

    /**
     * Time since the current view was entered (or since the session started, if later), cast to
     * int.
     */
    public int getViewDuration() {
        // For example, now 50, view entered at 30 and session started at 10 gives 20; if the
        // session instead started at 40, it gives 10.
        return (int) ActivityState.getInstance().getCurrentTime() - Math.max(ActivityState.getInstance().getTimeInView(), ActivityState.getInstance().getSessionStartTime());
    }
}
