/*
 * Runs HTTP requests one at a time, each on its own thread, holding not-yet-started threads in a
 * static queue shared by all instances. Each of post, get and put wraps the caller's callback so
 * that completion first clears the busy flag and starts the next queued thread, then forwards the
 * response. A thread is started only from startNext, so the next request begins only after the
 * running one's callback fires.
 */
package abbi.io.abbisdk;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class RequestQueue {
    /**
     * Static, so the one-at-a-time order spans every RequestQueue instance.
     */
    private static ConcurrentLinkedQueue<Thread> threadQueue = new ConcurrentLinkedQueue<>();
    private static Boolean busy = false;

    /**
     * Runs before the caller's callback is forwarded, so the next queued request may already be
     * running while the caller handles this response.
     */
    private synchronized final void onRequestDone() {
        synchronized (busy) {
            busy = false;
            this.startNext();
        }
    }

    /**
     * Does nothing while a request is running or the queue is empty; otherwise starts the oldest
     * queued thread.
     */
    private synchronized void startNext() {
        synchronized (busy) {

            if (!busy) {
                Thread t = threadQueue.poll();
                if (t != null) {
                    busy = true;
                    t.start();
                }
            }
        }
    }

    /**
     * Only post takes a fallback flag and an arbitrary body object; get and put always pass false.
     */
    public void post(URL url, Object sdkObject, boolean fallback, ResponseCallback resCb) {

        final ResponseCallback parentCb = resCb;
        final Thread t = new Thread(new HttpRequest(url,
                sdkObject, HttpRequest.Method.POST, fallback, new ResponseCallback() {
            public void onResponse(JSONObject response) {
                onRequestDone();
                parentCb.onResponse(response);
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                onRequestDone();
                parentCb.onResponse(response, headers);
            }
        }));

        // Queued before startNext, so a call made while idle starts this request at once.
        threadQueue.add(t);
        this.startNext();
    }

    public void get(URL url, JSONObject data, ResponseCallback resCb) {

        final ResponseCallback parentCb = resCb;
        final Thread t = new Thread(new HttpRequest(url,
                data, HttpRequest.Method.GET, false, new ResponseCallback() {
            public void onResponse(JSONObject response) {
                onRequestDone();
                parentCb.onResponse(response);
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                onRequestDone();
                parentCb.onResponse(response, headers);
            }
        }));

        threadQueue.add(t);
        this.startNext();
    }

    public void put(URL url, JSONObject data, ResponseCallback resCb) {

        final ResponseCallback parentCb = resCb;
        final Thread t = new Thread(new HttpRequest(url,
                data, HttpRequest.Method.PUT, false, new ResponseCallback() {
            public void onResponse(JSONObject response) {
                onRequestDone();
                parentCb.onResponse(response);
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                onRequestDone();
                parentCb.onResponse(response, headers);
            }
        }));

        threadQueue.add(t);
        this.startNext();

    }
}
