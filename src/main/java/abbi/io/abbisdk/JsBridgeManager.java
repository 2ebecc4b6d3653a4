/*
 * Ties the native side to the script layer of one web view at a time. setWebView must come first:
 * it turns on JavaScript, creates the bridgeInterface and starts a loop on the calling thread's
 * looper that asks the page each second whether the bridge is loaded. The loop injects the bundled
 * scripts while the answer is no, and opens a message channel when the answer turns to yes. It
 * tears everything down once the view is gone or hidden. The public queries call named page
 * functions with JSON arguments and turn the returned strings into ElementInfo objects. They share
 * bridgeLoaded, which most of them check first, and answer "not found" until a poll has seen the
 * bridge.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeManager {

    /**
     * The single shared instance; every field below is state shared by all callers.
     */
    private static final JsBridgeManager INSTANCE = new JsBridgeManager();
    /**
     * Weak, so the manager does not keep a closed screen's view alive; every use re-reads get()
     * and treats null as "no view".
     */
    private WeakReference<WebView> webViewRef;
    private WMJsBridgeInterface bridgeInterface;
    private WebMessagePort messagePort;
    private Handler handler;
    private Runnable pollRunnable;
    /**
     * True once the page has confirmed enableTimers; reset whenever the bridge is found missing,
     * so it is sent again after reinjection.
     */
    private boolean timersEnabled = false;
    /**
     * Result of the latest poll; set only in the poll loop and reset by setWebView.
     */
    private boolean bridgeLoaded = false;
    private static String logTag = "WMJsBridge";

    public static JsBridgeManager getInstance() {
        return INSTANCE;
    }

    /**
     * The page answer is the JSON text of the result, so only "true" (any case) counts as loaded;
     * null, empty or any other text counts as not loaded. Below KitKat evaluateScript always
     * answers null, so this always reports false there.
     */
    private void checkBridgeLoaded(final ValueCallback<Boolean> callback) {
        evaluateScript("isBridgeLoaded", null, new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {
                String value = (String) o;
                handleResult(value);
            }

            void handleResult(String result) {
                boolean bridgeLoaded = false;
                if (!TextUtils.isEmpty(result)) {
                    bridgeLoaded = Boolean.parseBoolean(result);
                }
                if (callback != null){
                    callback.onReceiveValue(bridgeLoaded);
                }
            }
        });
    }

    /**
     * Runs function(args) in the page on the main looper and passes the raw result string to
     * callback. With no live web view the callback gets null right away, on the calling thread.
     * Args are spliced in through toString() with no quoting. The call goes to the web view held
     * when it is made, even if another one is set before it runs.
     */
    private void evaluateScript(final String function, final Object args, final ValueCallback<String> callback) {
        if (webViewRef == null || webViewRef.get() == null) {
            if (callback != null) {
                callback.onReceiveValue(null);
            }
            return;
        }
        final WebView webView = webViewRef.get();
        // WebView methods are called on the main thread, so the call is posted there even when the
        // caller is already on it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // With args {"x":3} this builds try{ elementDescriptionForTouch({"x":3});
                        // }catch(e){}, so page exceptions are swallowed inside the page and never
                        // reach the catch below.
                        String script = String.format("try{ %s(%s); }catch(e){}", function, args != null ? args.toString() : "");
                        webView.evaluateJavascript(script, new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object o) {
                                String value = (String) o;
                                handleResult(value);
                            }

                            void handleResult(String result) {
                                SdkLog.debug(logTag + ": " + "onReceiveValue: "+result);

                                if (callback != null) {
                                    callback.onReceiveValue(result);
                                }
                            }
                        });
                    } else {
                        // Without evaluateJavascript, the call is loaded as a javascript: URL,
                        // whose result cannot come back, so the callback gets null.
                        webView.loadUrl("javascript:" + String.format("try{ %s(%s); }catch(e){}", function, args != null ? args.toString() : ""));
                        if (callback != null) {
                            callback.onReceiveValue(null);
                        }
                    }
                } catch (Exception e) {
                    SdkLog.error(e.toString());
                    if (callback != null) {
                        callback.onReceiveValue(null);
                    }
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        if (webViewRef == null || webViewRef.get() == null) {
            return;
        }
        // JavaScript and DOM storage are switched on here because the injected scripts and every
        // bridge call depend on them.
        webViewRef.get().getSettings().setJavaScriptEnabled(true);
        webViewRef.get().getSettings().setDomStorageEnabled(true);
        webViewRef.get().getSettings().setBuiltInZoomControls(ConfigManager.getInstance().isDebugZooming());
        webViewRef.get().getSettings().setAllowFileAccess(true);
        webViewRef.get().getSettings().setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);

        // Polling is what injects the scripts, so it starts as soon as the view is configured.
        startPolling();
    }

    @SuppressLint("AddJavascriptInterface")
    @TargetApi(23)
    private void setupMessageChannel() {
        try {
            // From API 23 messages come through a web message port, and below that through a
            // JavaScript interface object named WMJsBridgeInterface.
            if (Build.VERSION.SDK_INT >= 23) {
                // The port from an earlier load is closed first, so only the newest channel feeds
                // bridgeInterface.
                if (messagePort != null) {
                    messagePort.close();
                    messagePort = null;
                }
                WebMessagePort[] messagePorts = webViewRef.get().createWebMessageChannel();
                messagePort = messagePorts[0];
                messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage(WebMessagePort port, WebMessage message) {
                        // Each message must be a JSON object in text; anything else is logged and
                        // dropped.
                        if (message.getData() != null) {
                            try {
                                JSONObject json = new JSONObject(message.getData());
                                if (bridgeInterface != null) {
                                    bridgeInterface.handleMessage(json);
                                }
                            }catch (Exception e){
                                SdkLog.error(e.toString());
                            }
                        }
                    }
                });
                // The native side keeps port 0 and hands port 1 to the page in a message whose
                // data is "_WM", delivered only to the origin of the page shown now.
                Uri page = Uri.parse(webViewRef.get().getUrl());
                webViewRef.get().postWebMessage(new WebMessage("_WM", new WebMessagePort[]{messagePorts[1]}),
                        new Uri.Builder().scheme(page.getScheme()).encodedAuthority(page.getEncodedAuthority()).build());
            } else {
                // Objects added this way appear to the page only after its next load.
                webViewRef.get().addJavascriptInterface(bridgeInterface, "WMJsBridgeInterface");
            }

        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    // Checks the bridge state once a second while the web view is shown.
    private void startPolling(){
        // new Handler() binds to the current thread's looper, so the first startPolling call must
        // run on a looper thread; polls then run on that thread.
        if (handler == null) {
            handler = new Handler();
        }
        // A loop started for an earlier web view stops, so only one loop polls.
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
        }
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                checkBridgeLoaded(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean bridgeLoaded) {
                        // A missing bridge means a fresh page or a reload, so the scripts are
                        // injected again and the timers are marked off so they are re-enabled
                        // after the next successful poll.
                        if (!bridgeLoaded){
                            injectScripts();
                            timersEnabled = false;
                        }else if (!JsBridgeManager.this.bridgeLoaded){
                            EventBus.getInstance().post("walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED", null);

                            setupMessageChannel();
                        }
                        // Stored after the branches above, which compare the new answer against
                        // the previous one held in this field.
                        JsBridgeManager.this.bridgeLoaded = bridgeLoaded;

                        // A collected or hidden view ends the loop; a later setWebView restarts
                        // it.
                        if (webViewRef == null || webViewRef.get() == null || !ViewUtils.isShown(webViewRef.get())) {

                            stopPolling();
                            killBridge();
                        } else {
                            // enableTimers itself sets the flag before the page answers, so a
                            // pending request is not sent twice.
                            if (!timersEnabled && bridgeLoaded) {
                                enableTimers();
                            }
                            // At most one poll stays pending, also when a loop was replaced while
                            // its check ran.
                            handler.removeCallbacks(pollRunnable);
                            handler.postDelayed(pollRunnable, 1000);
                        }
                    }
                });
            }
        };
        handler.post(pollRunnable);
    }

    /**
     * The handler is dropped too, so the next startPolling creates one on its own calling thread.
     */
    private void stopPolling() {
        if (handler != null) {
            handler.removeCallbacks(pollRunnable);
        }
        handler = null;
        pollRunnable = null;
    }

    private void injectScripts(){
        if (webViewRef == null || webViewRef.get() == null) {
            return;
        }
        // Assets are read on the calling thread; only the injection is posted to the view's
        // thread.
        Context context = ABBI.getApp().getApplicationContext();
        final String utilsScript = AssetReader.read(context, "wmm_js_utils_lib");
        final String appPluginScript = AssetReader.read(context, "wm_js_app_plugin");
        final String mainWebScript = AssetReader.read(context, "wm_js_walkme_web");
        final String nativeBridgeScript = AssetReader.read(context, "wm_js_native_bridge_android");
        // The runnable reads webViewRef again when it runs, so it injects into whichever view is
        // set by then.
        webViewRef.get().post(new Runnable() {
            @Override
            public void run() {
                // The utils and main scripts are both required; if either is missing or the text
                // "null", nothing is injected. Otherwise the order is utils, main, app plugin,
                // native bridge.
                if (TextUtils.isEmpty(mainWebScript) || mainWebScript.equals("null")) {
                } else if (TextUtils.isEmpty(utilsScript) || utilsScript.equals("null")) {
                } else {
                    ViewUtils.injectScript(webViewRef.get(), utilsScript);
                    ViewUtils.injectScript(webViewRef.get(), mainWebScript);
                    // The plugin and native bridge scripts are optional and are skipped one by one
                    // when missing.
                    if (!TextUtils.isEmpty(appPluginScript) && !appPluginScript.equals("null")) {
                        ViewUtils.injectScript(webViewRef.get(), appPluginScript);
                    }
                    if (!TextUtils.isEmpty(nativeBridgeScript) && !nativeBridgeScript.equals("null")) {
                        ViewUtils.injectScript(webViewRef.get(), nativeBridgeScript);
                    }
                }
            }
        });
    }

    /**
     * Sends enableTimers(true) and keeps the flag only if the page returns "true".
     */
    private void enableTimers(){
        if (!timersEnabled) {
            // Set before the call so that polls running while the answer is pending do not send a
            // second request.
            timersEnabled = true;
            evaluateScript("enableTimers", true, new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    String value = (String) o;

                    try {
                        handleResult(value);
                    }catch (Exception e){
                        SdkLog.error(e.toString());
                        timersEnabled = false;
                    }
                }

                void handleResult(String result) {
                    // A null result (no view, Android before KitKat, or a failed call) throws
                    // here; the catch above then sets the flag to false, so the next poll retries.
                    timersEnabled  = result.equals("true");
                }
            });
        }
    }

    /**
     * After the page answers, or at once with null if there is no web view, the reference is
     * cleared and bridgeInterface is told the bridge unloaded, unless another web view was set
     * meanwhile. With the reference null, setWebView accepts the same view again.
     */
    private void killBridge() {
        // setWebView always makes a new WeakReference, so comparing references by identity tells
        // whether the view was replaced while the page call ran, even if the same view was set
        // again.
        final WeakReference<WebView> killedRef = webViewRef;

        evaluateScript("killBridge", null, new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {
                String value = (String) o;
                handleResult(value);
            }

            void handleResult(String result) {
                SdkLog.debug("killBridge: " + result);
                if (webViewRef != killedRef) {
                    return;
                }

                webViewRef = null;
                if (bridgeInterface != null) {
                    bridgeInterface.onBridgeUnloaded();
                }
            }
        });
    }

    /**
     * Touch coordinates are turned into display units before they are sent, and the returned
     * element is placed using the web view's screen location. The callback gets onNotFound when
     * the bridge is not loaded, when there is no view, or when the result is empty or "null".
     */
    public void requestElementForTouch(int x, int y, final View view, final @NonNull ElementCallback callback) {
        if (!bridgeLoaded) {
            callback.onNotFound();
            return;
        }
        try {
            JSONObject args = new JSONObject();
            int dx = ViewUtils.toDisplayUnits(x);
            int dy = ViewUtils.toDisplayUnits(y);
            args.put("x", dx);
            args.put("y", dy);
            evaluateScript("elementDescriptionForTouch", args, new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    String value = (String) o;
                    handleResult(value);
                }

                void handleResult(String result) {
                    if (TextUtils.isEmpty(result) || result.equals("null")) {
                        callback.onNotFound();
                    } else {
                        ElementInfo element = new ElementInfo(result, ViewUtils.getLocationOnScreen(webViewRef));
                        callback.onFound(element);
                    }
                    SdkLog.debug(logTag + ": " + "elementDescriptionForTouch: " + result);
                }
            });
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }

    }

    /**
     * The element key travels as a decimal string, for example 42 becomes "42". The callback gets
     * onNotFound when the bridge is not loaded or the result is empty or "null".
     */
    public void findElement(long elemKey, ElementInfo elementInfo, boolean scrollAllowed, final @NonNull ElementCallback callback) {
        if (!bridgeLoaded) {
            callback.onNotFound();
            return;
        }
        JSONObject args = new JSONObject();
        try {
            args.put("elemDesc", elementInfo.getDescription());
            // If building the arguments fails, the call still goes out with whatever fields were
            // added before the error.
            args.put("elemKey", Long.toString(elemKey));
            args.put("scrollAllowed", scrollAllowed);
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
        evaluateScript("findElement", args, new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {
                String value = (String) o;
                handleResult(value);
            }

            void handleResult(String result) {
                try {
                    if (TextUtils.isEmpty(result) || result.equals("null")) {
                        callback.onNotFound();
                    } else {
                        ElementInfo elementInfo = new ElementInfo(result, ViewUtils.getLocationOnScreen(webViewRef));
                        callback.onFound(elementInfo);
                        SdkLog.debug(logTag + ": " + "findElement: found Element: " + result);
                    }
                } catch (Exception e) {
                    SdkLog.error(e.toString());
                }
            }
        });
    }

    /**
     * The page is asked to track a key only when its first listener arrives; later listeners for
     * the same key are only added to bridgeInterface. The count is read before the add for that
     * reason.
     */
    public void trackElement(ElementInfo elementInfo, @NonNull WMJsBridgeInterface.ElementListener listener){
        if (!bridgeLoaded) {
            return;
        }
        if (elementInfo == null) return;
        try {
            String elementKey = elementInfo.getKey();
            if (elementKey == null) return;

            int active = bridgeInterface.getElementListenersCount(elementKey);
            if (active == 0) {
                evaluateScript("trackElement", elementInfo.toKeyDescJson(), null);
            }
            // Listeners live in the bridgeInterface of the current view; setWebView replaces that
            // object, so they do not carry over to a new view.
            bridgeInterface.addElementListener(elementKey, listener);

        }catch (Exception e){
            SdkLog.error(e.toString());
        }
    }

    /**
     * The callback gets onNotFound when the bridge is not loaded or the result is empty or "null".
     */
    public void requestParentElement(final @NonNull CapturedElement.ParentElementCallback callback) {
        if (!bridgeLoaded) {
            callback.onNotFound();
            return;
        }
        try {
            evaluateScript("parentElementDescriptionForLastCapturedElement", null, new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    String value = (String) o;
                    handleResult(value);
                }

                void handleResult(String result) {
                    try {
                        if (TextUtils.isEmpty(result) || result.equals("null")) {
                            callback.onNotFound();
                        } else {
                            ElementInfo elementInfo = new ElementInfo(result, ViewUtils.getLocationOnScreen(webViewRef));
                            JSONObject json = new JSONObject(result);
                            // A result without "hasParent" counts as true.
                            boolean singular = json.optBoolean("hasParent", true);
                            callback.onParentFound(elementInfo, singular);
                        }
                    } catch (Exception ex) {
                        SdkLog.error(ex.getMessage());
                    }
                    SdkLog.debug(logTag + ": " + "elementDescriptionForTouch: " + result);
                }
            });
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    /**
     * bridgeInterface exists only after setWebView has run, so this must be called after it.
     */
    public void addScreenListener(@NonNull WMJsBridgeInterface.ViewListener listener){
        bridgeInterface.addScreenListener(listener);
    }

    /**
     * A null view or the view already held is ignored. Any other view starts over: new reference,
     * new bridgeInterface, both flags cleared, settings applied and polling restarted.
     */
    public void setWebView(WebView webView) {
        if (webView == null){
            return;
        }
        // After killBridge has cleared the reference, the same view passes this check and is set
        // up again.
        if (webViewRef != null && webView == webViewRef.get()){
            return;
        }
        webViewRef = new WeakReference<>(webView);
        bridgeInterface = new WMJsBridgeInterface(webView);

        bridgeLoaded = false;
        timersEnabled = false;
        configureWebView();
    }

    /**
     * Query callbacks: exactly one of the two methods is called per request, except in
     * trackElementForSegmentation, which only calls onFound.
     */
    public interface ElementCallback {
        void onNotFound();
        void onFound(ElementInfo elementInfo);
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    /**
     * Unlike the other queries, this does not check bridgeLoaded. On an empty or "null" result the
     * callback is not called at all. The key travels as a string, as in findElement.
     */
    public void getElementFrame(String elemKey, final @NonNull ResultCallback<RectF> callback){
        // JSONObject.quote turns the key into a JS string literal, so "k1" is sent as
        // getElementFrame("k1").
        evaluateScript("getElementFrame", JSONObject.quote(elemKey), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                handleResult(value);
            }

            void handleResult(String result) {
                if (!TextUtils.isEmpty(result) && !result.equals("null")){
                    // The frame is parsed relative to the web view's position on screen.
                    RectF rect = ElementInfo.parseRect(result, ViewUtils.getLocationOnScreen(webViewRef));
                    callback.onResult(rect);
                }
            }
        });
    }

    /**
     * The listener is removed first; when none are left for the key, the page is told to stop
     * tracking it. A null key is passed on for removal but never untracked.
     */
    public void removeElementListener(String elementKey, @NonNull WMJsBridgeInterface.ElementListener listener){
        if (!bridgeLoaded) {
            return;
        }
        try{
            bridgeInterface.removeElementListener(elementKey, listener);

            if (elementKey != null) {
                int active = bridgeInterface.getElementListenersCount(elementKey);
                if (active == 0) {
                    JSONObject args = new JSONObject();
                    args.put("elemKey", elementKey);
                    evaluateScript("untrackElement", args, null);
                }
            }
        }catch (Exception e){
            SdkLog.error(e.toString());
        }
    }

    /**
     * Reuses the page's findElement with usedForSegmentation set. Nothing is called when the
     * bridge is not loaded, the element is not found or the arguments fail to build.
     */
    public void trackElementForSegmentation(String elemKey,String elemDesc,@NonNull final ElementCallback elementCallback) {
        if (!bridgeLoaded) {
            return;
        }

        try {
            JSONObject args = new JSONObject();
            args.put("elemDesc", elemDesc);
            args.put("elemKey", elemKey);
            args.put("usedForSegmentation",true);

            evaluateScript("findElement", args, new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    handleResult((String) value);
                }

                void handleResult(String value) {
                    if (!TextUtils.isEmpty(value) && !value.equals("null")) {
                        ElementInfo element = new ElementInfo(value, ViewUtils.getLocationOnScreen(webViewRef));
                        elementCallback.onFound(element);
                        SdkLog.debug(logTag + ": " + "trackElementForSegmentation: found Element: " + value);
                    }
                }
            });
        } catch (JSONException e) {
            SdkLog.error(e.toString());
        }
    }
}
