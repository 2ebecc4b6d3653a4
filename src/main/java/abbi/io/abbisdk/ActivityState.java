/*
 * Holds, as one lazily created instance, the keys, user and device details that createBaseEvent
 * copies into every event body, reading the rest from the platform, the key-value store and the
 * session handler on each call. Setting the user id or any attribute marks UserData as changed,
 * and buildUserPayload then turns the next event into a users call once, returning null until
 * something changes again.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Runtime context of the device, the app, the session and the user, which feeds every event body.
 */
public class ActivityState {

    /**
     * Sent as sdk_version in every base event.
     */
    public static final String SDK_VERSION = "2.0.0";
    private static ActivityState instance;
    /**
     * Taken when the instance is created, so getTimeInApp counts from the first getInstance call.
     */
    private final long appStartTime = System.currentTimeMillis();
    private final UserData userData = new UserData();
    /**
     * Empty until setKeys runs, so earlier events carry empty app_id and app_key.
     */
    private String appId = "";
    private String appKey = "";
    /**
     * Null until set; events then send "" and getDataKey falls back to the device id.
     */
    private String userId;
    private String userCls;
    private String organization;
    private String motionState;
    private AppDefinition appDefinition;
    private int timeInView;
    private long promoResetTime;

    /**
     * Synchronized so concurrent first calls still share one instance.
     */
    public static synchronized ActivityState getInstance() {
        if (instance == null) {
            instance = new ActivityState();
        }
        return instance;
    }

    /**
     * Every caller of this wraps its use in try, so a null app or a failing lookup gives that
     * caller's fallback value.
     */
    private static Context app() {
        return AbbiCore.resolveApp();
    }

    /**
     * The two keys given to ABBI.start, in their order.
     */
    void setKeys(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    /**
     * The first key given to ABBI.start: the app's id in the server paths.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * The second key given to ABBI.start.
     */
    public String getAppKey() {
        return appKey;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getAppName() {
        Application app = AbbiCore.resolveApp();
        return app == null ? "" : String.valueOf(app.getApplicationInfo().loadLabel(app.getPackageManager()));
    }

    public String getAppVersion() {
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * One id per installation, kept until the app's data is cleared.
     */
    public String getDeviceId() {
        KeyValueStore store = KeyValueStore.getInstance();
        // The first call stores a random UUID; later calls read it back, so the id stays the same
        // across starts.
        String id = store.getString("WalkMeUser", "installation_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.put("WalkMeUser", "installation_id", id);
        }
        return id;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        // Marks the user as changed so the next event also carries a users call.
        userData.changed = true;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserCls(String userCls) {
        this.userCls = userCls;
    }

    public void setAppDefinition(AppDefinition appDefinition) {
        this.appDefinition = appDefinition;
    }

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }

    public void setMotionState(String motionState) {
        this.motionState = motionState;
    }

    public void setSamplingRate(Double rate) {
        // The rate is not kept here; SdkStatus applies it.
        SdkStatus.getInstance().applySamplingRate(rate);
    }

    /**
     * A new object on every call, so callers may add their own fields.
     */
    public JSONObject createBaseEvent() {
        JSONObject event = new JSONObject();
        // If a put throws, the event keeps the fields put before it and is still returned.
        try {
            event.put("app_id", appId);
            event.put("app_key", appKey);
            event.put("device_id", getDeviceId());
            event.put("user_id", userId == null ? "" : userId);
            event.put("session_id", getSessionId());
            event.put("os", "android");
            event.put("os_version", Build.VERSION.RELEASE);
            event.put("device", getPdr());
            event.put("sdk_version", SDK_VERSION);
            event.put("app_version", getAppVersion());
            // ts is in milliseconds, unlike the seconds of getCurrentTime.
            event.put("ts", System.currentTimeMillis());
            // user_cls, org and motion are sent only once they are set.
            if (userCls != null) {
                event.put("user_cls", userCls);
            }
            if (organization != null) {
                event.put("org", organization);
            }
            if (motionState != null) {
                event.put("motion", motionState);
            }
        } catch (Exception e) {
            SdkLog.error("createBaseEvent " + e.getMessage());
        }
        return event;
    }

    /**
     * Seconds since the epoch.
     */
    public long getCurrentTime() {
        // Integer division drops the fraction, e.g. 12999 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Seconds since the SDK's process started.
     */
    public long getTimeInApp() {
        // Same truncation: 90500 ms after creation gives 90.
        return (System.currentTimeMillis() - appStartTime) / 1000;
    }

    public void setTimeInView(int timeInView) {
        this.timeInView = timeInView;
    }

    public int getTimeInView() {
        return timeInView;
    }

    public long getPromoResetTime() {
        return promoResetTime;
    }

    void setPromoResetTime(long time) {
        promoResetTime = time;
    }

    public String getSessionId() {
        return SessionHandler.getInstance().getSessionId();
    }

    public int getSessionStartTime() {
        return (int) SessionHandler.getInstance().getStartTime();
    }

    /**
     * The device's make and model.
     */
    public String getPdr() {
        // Make and model joined by one space, sent as device.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getSsid() {
        try {
            WifiManager wifi = (WifiManager) app().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getSSID();
        } catch (Exception e) {
            return "";
        }
    }

    public String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public String getNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active or no connected network gives "none", a Wi-Fi network "wifi", any other
            // type "cellular", and an exception "unknown".
            if (info == null || !info.isConnected()) {
                return "none";
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * The key place visits are counted under: the user, or the device before a user id is set.
     */
    public String getDataKey() {
        // Once setUserId runs, counts move from the device's key to the user's.
        return userId != null ? userId : getDeviceId();
    }

    /**
     * The user's id and attributes. Public attributes also go into the campaign events; both
     * kinds go to the users call, which is sent with the next event after any change.
     */
    public class UserData {
        /**
         * Public attributes; edits made through getAttributes bypass the setters and do not mark a
         * change.
         */
        private final Map<String, Object> attributes = new HashMap<>();
        /**
         * put and clear set changed themselves, so callers editing this map through
         * getPrivateAttributes need not flag it.
         */
        private final Map<String, Object> privateAttributes = new HashMap<String, Object>() {
            @Override
            public Object put(String key, Object value) {
                changed = true;
                return super.put(key, value);
            }

            @Override
            public void clear() {
                changed = true;
                super.clear();
            }
        };
        private boolean changed;

        /**
         * Adds or overwrites the given keys; keys not in values stay.
         */
        public synchronized void setAttributes(Map<String, Object> values) {
            attributes.putAll(values);
            changed = true;
        }

        public synchronized void setAttribute(String name, Object value) {
            attributes.put(name, value);
            changed = true;
        }

        public Map<String, Object> getAttributes() {
            return attributes;
        }

        public Map<String, Object> getPrivateAttributes() {
            return privateAttributes;
        }

        public HashMap<String, String> getStrings() {
            HashMap<String, String> strings = new HashMap<>();
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                if (entry.getValue() instanceof String) {
                    strings.put(entry.getKey(), (String) entry.getValue());
                }
            }
            return strings;
        }

        public HashMap<String, Integer> getInts() {
            HashMap<String, Integer> ints = new HashMap<>();
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                // Only Integer values are taken, so a Long such as 5L or a Double is left out;
                // getStrings likewise keeps only String values.
                if (entry.getValue() instanceof Integer) {
                    ints.put(entry.getKey(), (Integer) entry.getValue());
                }
            }
            return ints;
        }

        /**
         * The users call for this event, or null when nothing about the user changed since the
         * last one.
         */
        public synchronized JSONObject buildUserPayload(JSONObject event) throws Exception {
            if (!changed) {
                return null;
            }
            // The flag is cleared before the payload is built, so later calls return null until
            // the next change.
            changed = false;
            JSONObject payload = new JSONObject();
            // Copies these fields from the event; org.json drops a key whose value is null, so a
            // field missing from the event is left out.
            for (String key : new String[]{"app_id", "app_key", "device_id", "session_id", "ts"}) {
                payload.put(key, event.opt(key));
            }
            payload.put("user_id", userId == null ? "" : userId);
            // The maps are copied into new JSON objects at this moment.
            payload.put("attributes", new JSONObject(attributes));
            payload.put("private_attributes", new JSONObject(privateAttributes));
            return payload;
        }
    }
}
