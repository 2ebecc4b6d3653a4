/*
 * Keeps a map from each key to its listeners. register and unregister change the map under the bus
 * lock. post copies the key's list under the lock and calls the listeners outside it. Because of
 * that copy, a listener may register or unregister during a post without disturbing the delivery
 * in progress; the change applies from the next post.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process publish/subscribe on string keys ("walkme.sdk.*"). Listeners are called on the
 * posting thread, in registration order; a listener that throws does not stop the others.
 */
public class EventBus {

    private static EventBus instance;
    private final Map<String, List<BusListener>> listeners = new HashMap<>();

    public interface BusListener {
        void onBusEvent(String key, Bundle args);
    }

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    /**
     * Registering the same listener again for a key is ignored.
     */
    public synchronized void register(BusListener listener, String... keys) {
        for (String key : keys) {
            List<BusListener> list = listeners.get(key);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(key, list);
            }
            // The duplicate check is per key. The same listener registered under two keys sits in
            // both lists and is called once for each key posted.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public synchronized void unregister(BusListener listener) {
        // Removes the listener from every key. Emptied lists stay in the map, so a later post for
        // that key copies an empty list and calls no one.
        for (List<BusListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public void post(String key, Bundle args) {
        List<BusListener> targets;
        synchronized (this) {
            List<BusListener> list = listeners.get(key);
            if (list == null) {
                return;
            }
            // Copied so no listener runs while the lock is held.
            targets = new ArrayList<>(list);
        }
        for (BusListener listener : targets) {
            try {
                listener.onBusEvent(key, args);
            } catch (Exception e) {
                // Only Exception is caught. An Error thrown by a listener still ends the loop and
                // reaches the poster.
                SdkLog.error("Bus listener failed on %s: %s", key, e.getMessage());
            }
        }
    }
}
