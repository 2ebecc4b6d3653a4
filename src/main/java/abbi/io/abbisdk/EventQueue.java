package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bounded queue of stats events whose send failed, handed out in batches. The oldest event is
 * dropped when the queue is full, and an event handed out maxTransmits times without success is
 * given up. flush() writes the queue to storage, from where the next run's queue starts.
 */
public class EventQueue {

    private static final String STORE = "EVENT_QUEUE";
    private final int maxQueueSize;
    private final int maxBatchSize;
    private final int maxTransmits;
    private final List<JSONObject> events = new ArrayList<>();
    private final List<Integer> transmits = new ArrayList<>();
    private int inFlight;

    public EventQueue(int maxQueueSize, int maxBatchSize, int maxTransmits) {
        this.maxQueueSize = Math.max(1, maxQueueSize);
        this.maxBatchSize = Math.max(1, maxBatchSize);
        this.maxTransmits = Math.max(1, maxTransmits);
        try {
            String stored = KeyValueStore.getInstance().getString(STORE, "events");
            if (stored != null) {
                JSONArray saved = new JSONArray(stored);
                for (int i = 0; i < saved.length(); i++) {
                    enqueue(saved.getJSONObject(i));
                }
                KeyValueStore.getInstance().remove(STORE, "events");
            }
        } catch (Exception e) {
            SdkLog.error("Failed to restore the event queue: " + e.getMessage());
        }
    }

    public synchronized void enqueue(JSONObject event) {
        if (events.size() >= maxQueueSize) {
            events.remove(0);
            transmits.remove(0);
            inFlight = Math.max(0, inFlight - 1);
        }
        events.add(event);
        transmits.add(0);
    }

    /**
     * The next batch (oldest first), or null when nothing is queued. It stays queued until
     * clearSent().
     */
    public synchronized JSONArray pollBatch() {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (transmits.get(i) >= maxTransmits) {
                events.remove(i);
                transmits.remove(i);
            }
        }
        if (events.isEmpty()) {
            inFlight = 0;
            return null;
        }
        inFlight = Math.min(maxBatchSize, events.size());
        JSONArray batch = new JSONArray();
        for (int i = 0; i < inFlight; i++) {
            batch.put(events.get(i));
            transmits.set(i, transmits.get(i) + 1);
        }
        return batch;
    }

    /**
     * Removes the batch last handed out by pollBatch().
     */
    public synchronized void clearSent() {
        for (int i = 0; i < inFlight && !events.isEmpty(); i++) {
            events.remove(0);
            transmits.remove(0);
        }
        inFlight = 0;
    }

    public synchronized int size() {
        return events.size();
    }

    /**
     * Keeps the queued events in storage, for when the app is closed in the background.
     */
    public synchronized void flush() {
        if (events.isEmpty()) {
            KeyValueStore.getInstance().remove(STORE, "events");
        } else {
            KeyValueStore.getInstance().put(STORE, "events", new JSONArray(events).toString());
        }
    }
}
