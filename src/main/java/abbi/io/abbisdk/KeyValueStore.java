package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Persistent store of namespaced values that keeps their Java type across restarts: String, Long,
 * Integer, Boolean, Float and Set of String (read back as a HashSet). Each namespace is one
 * SharedPreferences file; the one-argument forms use the default namespace.
 */
public class KeyValueStore {

    public static String KEY_PREFIX = "abbi.io.abbisdk";
    public static final String SECURE_STORAGE = "SECURE_STORAGE";
    private static final String DEFAULT_NS = "DEFAULT";
    private static final String CLICKS_NS = "PROMOTION_CLICKS";
    private static final String IMPRESSIONS_NS = "PROMOTION_IMPRESSIONS";
    private static final String PREFIX = "abbi://";
    /**
     * After "maybe later" a campaign waits this long before it may show again.
     */
    static final long MAYBE_PERIOD_MS = 24 * 60 * 60 * 1000L;
    private static KeyValueStore instance;
    private final Context context;

    private KeyValueStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized KeyValueStore getInstance() {
        if (instance == null) {
            instance = new KeyValueStore(ABBI.getApp());
        }
        return instance;
    }

    private SharedPreferences prefs(String ns) {
        remember(ns);
        return context.getSharedPreferences(KEY_PREFIX + "." + ns, Context.MODE_PRIVATE);
    }

    public Object get(String ns, String key) {
        Object value = prefs(ns).getAll().get(key);
        if (value instanceof Set) {
            return new HashSet<>((Set<?>) value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public void put(String ns, String key, Object value) {
        SharedPreferences.Editor editor = prefs(ns).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, new HashSet<>((Set<String>) value));
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public String getString(String ns, String key) {
        Object value = get(ns, key);
        return value == null ? null : value.toString();
    }

    public String getString(String key) {
        return getString(DEFAULT_NS, key);
    }

    public void put(String key, Object value) {
        put(DEFAULT_NS, key, value);
    }

    public void remove(String ns, String key) {
        prefs(ns).edit().remove(key).apply();
    }

    /**
     * Writes pending changes to disk now.
     */
    public void commit() {
        for (String ns : namespaces()) {
            prefs(ns).edit().commit();
        }
    }

    /**
     * Wipes every namespace the store has written.
     */
    public void clear() {
        for (String ns : namespaces()) {
            prefs(ns).edit().clear().commit();
        }
    }

    /**
     * Stores the last click type of a promotion with its "abbi://" prefix, as getState returns
     * it, together with the click time.
     */
    public void saveClickType(long promotionId, String clkType) {
        String state = clkType.startsWith(PREFIX) ? clkType : PREFIX + clkType;
        put(CLICKS_NS, String.valueOf(promotionId), state);
        put(CLICKS_NS, promotionId + ".time", System.currentTimeMillis());
    }

    public String getState(long promotionId) {
        return getString(CLICKS_NS, String.valueOf(promotionId));
    }

    public int getImpressionCount(long promotionId) {
        Object count = get(IMPRESSIONS_NS, String.valueOf(promotionId));
        return count instanceof Integer ? (Integer) count : 0;
    }

    public void incrementDisplayCount(Long promotionId) {
        put(IMPRESSIONS_NS, String.valueOf(promotionId), getImpressionCount(promotionId) + 1);
    }

    public boolean isMaybePeriodOver(long promotionId) {
        Object time = get(CLICKS_NS, promotionId + ".time");
        return !(time instanceof Long) || System.currentTimeMillis() - (Long) time >= MAYBE_PERIOD_MS;
    }

    /**
     * Forgets the click states and impression counts, so capped campaigns may show again.
     */
    public void clearPromotionStates() {
        prefs(CLICKS_NS).edit().clear().apply();
        prefs(IMPRESSIONS_NS).edit().clear().apply();
    }

    private SharedPreferences index() {
        return context.getSharedPreferences(KEY_PREFIX + ".index", Context.MODE_PRIVATE);
    }

    private Set<String> namespaces() {
        return new HashSet<>(index().getStringSet("namespaces", new HashSet<String>()));
    }

    private void remember(String ns) {
        Set<String> names = namespaces();
        if (names.add(ns)) {
            index().edit().putStringSet("namespaces", names).apply();
        }
    }
}
