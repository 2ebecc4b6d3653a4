package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs the SDK inside the host app: keeps its keys, follows the activities through their
 * lifecycle (view transitions, layout changes, foreground and background, touches), applies the
 * app definition and gives the limits of the stats event queue.
 */
public class ConfigManager implements Application.ActivityLifecycleCallbacks {

    private static final long BACKGROUND_DELAY_MS = 700;
    private static final long UI_STILL_MS = 500;
    private static ConfigManager instance;
    private Application app;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private AppDefinition config;
    private TouchListener touchListener;
    private int startedActivities;
    private boolean wasInBackground;
    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean rotationDebug;
    private boolean debugZooming;
    private boolean running;
    private PresenterContext powerMode;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posts UI_CHANGED once the current screen's layout has stayed still for a moment after a
     * change.
     */
    private final Runnable uiSettled = new Runnable() {
        @Override
        public void run() {
            EventBus.getInstance().post("walkme.sdk.UI_CHANGED", null);
        }
    };
    private final ViewTreeObserver.OnGlobalLayoutListener layoutWatcher = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mainHandler.removeCallbacks(uiSettled);
            mainHandler.postDelayed(uiSettled, UI_STILL_MS);
        }
    };

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * @param appId     the app id (first key of ABBI.start)
     * @param appKey    the second key of ABBI.start
     */
    public void init(String appId, String appKey, Application app) {
        this.app = app;
        running = true;
        ActivityState.getInstance().setKeys(appId, appKey);
        app.registerActivityLifecycleCallbacks(this);
        installCrashReporter();
        AssetCache.getInstance().init();
        if (powerMode == null) {
            powerMode = new PresenterContext();
        }
    }

    /**
     * Uncaught errors are posted to the stats server's logs before the previous handler runs. The
     * reporter is put in front of the handler once.
     */
    private void installCrashReporter() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(current));
        }
    }

    private static class CrashReporter implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashReporter(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            try {
                if (getInstance().running) {
                    SessionTracker.getInstance().sendErrorLog(thread, error);
                    // Give the log a moment to leave before the process may end.
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                SdkLog.error("Failed to report an uncaught error: " + e.getMessage());
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }

    /**
     * While campaigns are simulated, the app's own stay out of play: the definition comes in
     * without them, and power mode puts the chosen ones in (LoggedInPresenter.simulate).
     */
    public void applyAppDefinition(AppDefinition appDefinition, boolean viaCache) throws JSONException {
        config = appDefinition;
        running = true;
        PromotionRegistry.getInstance().load(LoggedInPresenter.simulatesCampaigns()
                ? LoggedInPresenter.withCampaigns(appDefinition, new JSONArray()) : appDefinition.getJson(), viaCache);
    }

    /**
     * The server switched the SDK off: nothing is tracked or shown any more.
     */
    public void shutdown() {
        running = false;
        SessionTracker.getInstance().setEnabled(false);
        PromotionRegistry.getInstance().reset();
        unregisterTouchListener();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The power-mode context made at the SDK's start.
     */
    public PresenterContext getPowerMode() {
        return powerMode;
    }

    public AppDefinition getConfig() {
        return config;
    }

    public int getQueueLimit() {
        return config == null ? 100 : config.getJson().optInt("queue_limit", 100);
    }

    /**
     * How many queued events go out in one batch.
     */
    public int getBatchSize() {
        return config == null ? 10 : config.getJson().optInt("batch_size", 10);
    }

    public int getRetryLimit() {
        return config == null ? 5 : config.getJson().optInt("retry_limit", 5);
    }

    /**
     * With rotation debugging on, each change of orientation is shown as a toast and logged.
     */
    public void enableRotationDebug() {
        rotationDebug = true;
    }

    /**
     * With zoom debugging on, web views the SDK works with keep their zoom controls, so element
     * frames can be checked up close.
     */
    public void setDebugZooming(boolean debugZooming) {
        this.debugZooming = debugZooming;
    }

    public boolean isDebugZooming() {
        return debugZooming;
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public Activity getContext() {
        return currentActivity.get();
    }

    /**
     * The content root of the current activity, or null without one.
     */
    public ViewGroup getRootView() {
        Activity activity = getCurrentActivity();
        return activity == null ? null : activity.findViewById(android.R.id.content);
    }

    /**
     * How many windows the app shows now (the activity plus dialogs and popups).
     */
    public int getViewRootCount() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object manager = global.getMethod("getInstance").invoke(null);
            String[] roots = (String[]) global.getMethod("getViewRootNames").invoke(manager);
            return roots.length;
        } catch (Exception e) {
            return getCurrentActivity() == null ? 0 : 1;
        }
    }

    /**
     * The keyboard counts as shown when it hides more than a quarter of the window.
     */
    public boolean isKeyboardVisible() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        int height = decor.getRootView().getHeight();
        return height > 0 && height - visible.bottom > height / 4;
    }

    public void registerTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    public void unregisterTouchListener() {
        touchListener = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1 && wasInBackground && running) {
            wasInBackground = false;
            SessionTracker.getInstance().sendStatsEvent(SessionTracker.EventType.APP_ENTERED_FG, null);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        if (!running) {
            return;
        }
        watchTouches(activity);
        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutWatcher);
        checkOrientation(activity);
        SessionTracker.getInstance().sendActivityViewTransition(activity);
        // A screen is up again: a transition (such as a safe start's URL) has finished.
        EventBus.getInstance().post("walkme.sdk.BUS_KEY_FINISHED_TRANSITION", null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutWatcher);
        mainHandler.removeCallbacks(uiSettled);
        EventBus.getInstance().post("walkme.sdk.ACTIVITY_PAUSED", null);
    }

    /**
     * The app is in the background when no activity has started again shortly after the last
     * one stopped (a switch between two activities is no background).
     */
    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (startedActivities == 0 && running && !wasInBackground) {
                        wasInBackground = true;
                        SessionTracker.getInstance().sendStatsEvent(SessionTracker.EventType.APP_ENTERED_BG, null);
                    }
                }
            }, BACKGROUND_DELAY_MS);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    private void checkOrientation(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        if (lastOrientation != Configuration.ORIENTATION_UNDEFINED && orientation != lastOrientation) {
            if (rotationDebug) {
                String text = "Rotation: " + name(lastOrientation) + " -> " + name(orientation);
                SdkLog.info(text);
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
            EventBus.getInstance().post("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED", null);
        }
        lastOrientation = orientation;
    }

    private static String name(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    private void watchTouches(Activity activity) {
        Window window = activity.getWindow();
        if (window != null && !(window.getCallback() instanceof TouchWatcher)) {
            window.setCallback(new TouchWatcher(window.getCallback()));
        }
    }

    /**
     * Handles a touch the user made anywhere in the app: hands it to the registered listeners,
     * and reports a tap on a clickable view as an interaction.
     */
    private void onTouch(MotionEvent event) {
        TouchListener listener = touchListener;
        if (listener != null) {
            listener.handleTouch(event);
        }
        TouchEventBus.getInstance().dispatch(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            reportTap((int) event.getRawX(), (int) event.getRawY());
        }
    }

    private void reportTap(int x, int y) {
        ViewGroup root = getRootView();
        View view = root == null ? null : ViewFinder.findViewAt(root, x, y);
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view == null || !view.isClickable()) {
            return;
        }
        String label = ViewUtils.getViewLabel(view);
        String location = ViewUtils.getViewName(view);
        SessionTracker.getInstance().sendInteraction(SessionTracker.ElementType.fromView(view), label, location);
    }

    /**
     * Sits in front of an activity window's callback to see every touch, then passes all calls on.
     */
    private class TouchWatcher implements Window.Callback {
        private final Window.Callback target;

        TouchWatcher(Window.Callback target) {
            this.target = target;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            try {
                onTouch(event);
            } catch (Exception e) {
                SdkLog.error("Touch handling failed: " + e.getMessage());
            }
            return target.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return target.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return target.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return target.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return target.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return target.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return target.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return target.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return target.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return target.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return target.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            target.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            target.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            target.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            target.onAttachedToWindow();
        }

        @Override
        public void onDetachedFromWindow() {
            target.onDetachedFromWindow();
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            target.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return target.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return target.onSearchRequested(searchEvent);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return target.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return target.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            target.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            target.onActionModeFinished(mode);
        }
    }
}
