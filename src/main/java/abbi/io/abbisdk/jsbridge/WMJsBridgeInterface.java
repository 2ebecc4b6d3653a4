/*
 * Messages reach the bridge as JSON text through postMessage or as parsed objects through
 * handleMessage, and both post the work to the main looper. There, dispatch sends the three
 * view-level types to every view listener and the other types to the listeners registered under
 * the message's "elemKey". The listener collections are guarded by the instance lock. Each
 * dispatch loop walks a copy, so a listener may register or unregister listeners while it is being
 * called.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ElementInfo;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.ViewUtils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the messages of the SDK scripts in a host web view and hands them, on the main thread,
 * to the listeners of the element they name ("elemKey") or to the view listeners.
 * <p>
 * Messages are JSON objects with a "type": "view" (value = the page's view name), "navigation",
 * "detached", "anchor", or an element event "ready", "loaded", "completed", "dismissed" (element =
 * the element JSON) or "visibility" (visible = true/false).
 */
public class WMJsBridgeInterface {

    /**
     * Held weakly so the bridge does not keep the web view alive. Once the view is collected,
     * get() returns null, and onAnchorAttached then receives that null.
     */
    private final WeakReference<WebView> webView;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A key stays in this map only while its list is non-empty, because removeElementListener
     * drops a list once it empties.
     */
    private final Map<String, List<ElementListener>> elementListeners = new HashMap<>();
    private final List<ViewListener> viewListeners = new ArrayList<>();

    public interface ElementListener {
        void onPromotionReady(ElementInfo element);

        void onPromotionLoaded(ElementInfo element);

        void onPromotionCompleted(ElementInfo element);

        void onPromotionDismissed(ElementInfo element);

        void onPromotionVisibility(boolean isVisible);

        void onAnchorAttached(View anchor);
    }

    public interface ViewListener {
        void onViewNameChanged(String viewName);

        void onNavigationEvent(String navData);

        void onViewDetached();

        void onBridgeMapReceived(HashMap<String, BridgeHandler> bridgeMap);
    }

    /**
     * A named native call the page may make.
     */
    public interface BridgeHandler {
        void handle(JSONObject data);
    }

    public WMJsBridgeInterface(WebView webView) {
        this.webView = new WeakReference<>(webView);
    }

    /**
     * Entry point for pages on Android versions without web message channels.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            // Malformed JSON, and any exception thrown while posting, is logged and dropped; the
            // page gets no reply.
            handleMessage(new JSONObject(message));
        } catch (Exception e) {
            SdkLog.error("Bad bridge message: " + e.getMessage());
        }
    }

    public void handleMessage(final JSONObject message) {
        // Dispatch is posted even when already on the main thread, so listeners always run after
        // this call returns, never inside it.
        main.post(new Runnable() {
            @Override
            public void run() {
                dispatch(message);
            }
        });
    }

    /**
     * Holds the same lock as the add, remove and count methods, so registrations from other
     * threads wait until a dispatch finishes.
     */
    private synchronized void dispatch(JSONObject message) {
        String type = message.optString("type");
        switch (type) {
            case "view":
                // Iterates a copy so a listener that adds a view listener during the callback does
                // not break the loop.
                for (ViewListener listener : new ArrayList<>(viewListeners)) {
                    listener.onViewNameChanged(message.optString("value"));
                }
                return;
            case "navigation":
                for (ViewListener listener : new ArrayList<>(viewListeners)) {
                    listener.onNavigationEvent(message.optString("value"));
                }
                return;
            case "detached":
                for (ViewListener listener : new ArrayList<>(viewListeners)) {
                    listener.onViewDetached();
                }
                return;
            default:
                break;
        }
        // Every type other than the three view types ends up here. A message whose key has no
        // registered listeners is dropped without logging, and that includes anchor messages and
        // unknown types.
        List<ElementListener> listeners = elementListeners.get(message.optString("elemKey"));
        if (listeners == null) {
            return;
        }
        JSONObject elementJson = message.optJSONObject("element");
        // The element is null when the message carries no "element" object, so listeners must
        // accept null for ready, loaded, completed and dismissed.
        ElementInfo element = elementJson == null ? null
                : new ElementInfo(elementJson.toString(), ViewUtils.getLocationOnScreen(webView));
        for (ElementListener listener : new ArrayList<>(listeners)) {
            switch (type) {
                case "ready":
                    listener.onPromotionReady(element);
                    break;
                case "loaded":
                    listener.onPromotionLoaded(element);
                    break;
                case "completed":
                    listener.onPromotionCompleted(element);
                    break;
                case "dismissed":
                    listener.onPromotionDismissed(element);
                    break;
                case "visibility":
                    // optBoolean yields false when "visible" is absent, so a bare visibility
                    // message reads as hidden.
                    listener.onPromotionVisibility(message.optBoolean("visible"));
                    break;
                case "anchor":
                    listener.onAnchorAttached(webView.get());
                    break;
                default:
                    // An unknown type with registered listeners is logged once per listener, not
                    // once per message.
                    SdkLog.debug("Unknown bridge message " + type);
            }
        }
    }

    /**
     * The page went away: every view listener hears that its view is gone.
     */
    public synchronized void onBridgeUnloaded() {
        for (ViewListener listener : new ArrayList<>(viewListeners)) {
            listener.onViewDetached();
        }
    }

    /**
     * Returns 0 both for a key never registered and for a key whose listeners were all removed.
     */
    public synchronized int getElementListenersCount(String key) {
        List<ElementListener> listeners = elementListeners.get(key);
        return listeners == null ? 0 : listeners.size();
    }

    /**
     * One listener may be registered under several keys; within one key, duplicates are filtered
     * by equals().
     */
    public synchronized void addElementListener(String key, ElementListener listener) {
        List<ElementListener> listeners = elementListeners.get(key);
        if (listeners == null) {
            listeners = new ArrayList<>();
            elementListeners.put(key, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeElementListener(String key, ElementListener listener) {
        List<ElementListener> listeners = elementListeners.get(key);
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                elementListeners.remove(key);
            }
        }
    }

    /**
     * A listener already present is not added again, so it hears each view event only once.
     */
    public synchronized void addScreenListener(ViewListener listener) {
        if (!viewListeners.contains(listener)) {
            viewListeners.add(listener);
        }
    }
}
