package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The shared state of one power-mode run: the logged-in session, the app definition, the
 * presenter in charge, the listeners of the overlay's events (screen shown/hidden, capture
 * session, foreground/background), the last selection and the state the overlay shows. Made once
 * at the SDK's start: until power mode runs, the app's touches go to the waiting entry presenter,
 * whose gesture posts START_POWER_USER_MODE.
 */
public class PresenterContext implements EventBus.BusListener, TouchEventBus.TouchListener {

    private final Session session = new Session();
    private final PowerModeOverlay overlay = new PowerModeOverlay(this);
    private final PowerModeScreen entry = new PowerModeScreen(this);
    private final List<ScreenListener> screenListeners = new ArrayList<>();
    private final List<AppStateListener> appStateListeners = new ArrayList<>();
    private BasePresenter current;
    private CapturedElement capturedElement;
    private PreviewMessage lastMessage;
    private RectF frame;
    private int progress;

    public PresenterContext() {
        EventBus.getInstance().register(this, "walkme.sdk.START_POWER_USER_MODE");
        TouchEventBus.getInstance().register(this);
        // A simulation set up before a restart goes on: power mode connects again by itself.
        if (KeyValueStore.getInstance().get("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS") != null
                || KeyValueStore.getInstance().get("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS") != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
        }
    }

    /**
     * Starts power mode at its entry presenter (session check).
     */
    public void start() {
        if (current == null) {
            SdkStatus.getInstance().setActive(true);
            overlay.attach();
            show(entry);
        }
    }

    void show(final BasePresenter presenter) {
        onMain(new Runnable() {
            @Override
            public void run() {
                current = presenter;
                presenter.start();
            }
        });
    }

    /**
     * Runs now on the main thread, else posts there (server answers arrive on other threads).
     */
    void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        BasePresenter presenter = current;
        (presenter != null ? presenter : entry).onTouch(event);
    }

    /**
     * A touch on the screen while power mode runs is a capture session.
     */
    @Override
    public void onTouchStateChanged(boolean isTouching) {
        if (current != null) {
            captureSession(isTouching);
        }
    }

    void stopped(BasePresenter presenter) {
        if (current == presenter) {
            current = null;
        }
        screenListeners.remove(presenter);
        appStateListeners.remove(presenter);
    }

    public BasePresenter getCurrent() {
        return current;
    }

    /**
     * Ends power mode: previews and edits stop and the SDK works for users again.
     */
    public void exit() {
        SdkStatus.getInstance().setActive(false);
        SdkStatus.getInstance().setPreviewMode(false);
        SdkStatus.getInstance().setEditMode(false);
        PromotionManager.getInstance().registerListener(null);
        current = null;
        overlay.detach();
    }

    @Override
    public void onBusEvent(String key, Bundle args) {
        onMain(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
    }

    public AppDefinition getAppDefinition() {
        return ActivityState.getInstance().getAppDefinition();
    }

    public Session getSession() {
        return session;
    }

    public PresenterContext getEvents() {
        return this;
    }

    /**
     * Registers a presenter for the overlay's events it listens to (screen events, app state,
     * power-mode bus keys).
     */
    public synchronized void register(Object listener) {
        if (listener instanceof ScreenListener && !screenListeners.contains(listener)) {
            screenListeners.add((ScreenListener) listener);
        }
        if (listener instanceof AppStateListener && !appStateListeners.contains(listener)) {
            appStateListeners.add((AppStateListener) listener);
        }
        if (listener instanceof EventBus.BusListener) {
            EventBus.getInstance().register((EventBus.BusListener) listener,
                    "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE",
                    "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN",
                    "walkme.sdk.KEY_SEND_LOGS", "walkme.sdk.KEY_SYNC_APP", "walkme.sdk.KEY_SHOUTOUT_STARTED",
                    "walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE");
        }
    }

    public synchronized void screenShown() {
        for (ScreenListener listener : new ArrayList<>(screenListeners)) {
            listener.onScreenShown();
        }
    }

    public synchronized void screenHidden() {
        for (ScreenListener listener : new ArrayList<>(screenListeners)) {
            listener.onScreenHidden();
        }
    }

    /**
     * The overlay went to the background (the user interacts with the app) or came back.
     */
    public synchronized void appState(boolean foreground) {
        for (AppStateListener listener : new ArrayList<>(appStateListeners)) {
            if (foreground) {
                listener.onAppForeground();
            } else {
                listener.onAppBackground();
            }
        }
    }

    public synchronized void captureSession(boolean started) {
        for (AppStateListener listener : new ArrayList<>(appStateListeners)) {
            if (started) {
                listener.onSessionStart();
            } else {
                listener.onSessionEnd();
            }
        }
    }

    public CapturedElement getCapturedElement() {
        return capturedElement;
    }

    public void setCapturedElement(CapturedElement capturedElement) {
        this.capturedElement = capturedElement;
    }

    /**
     * The overlay shows the message; the menu state brings the power-mode screen up.
     */
    void publish(final PreviewMessage message) {
        lastMessage = message;
        SdkLog.debug("Power mode: " + message);
        onMain(new Runnable() {
            @Override
            public void run() {
                overlay.show(message);
                if (message.getState() == PreviewMessage.MENU) {
                    screenShown();
                }
            }
        });
    }

    public PreviewMessage getLastMessage() {
        return lastMessage;
    }

    void setFrame(final RectF frame) {
        this.frame = frame;
        onMain(new Runnable() {
            @Override
            public void run() {
                overlay.setFrame(frame);
            }
        });
    }

    public RectF getFrame() {
        return frame;
    }

    void setProgress(final int progress) {
        this.progress = progress;
        onMain(new Runnable() {
            @Override
            public void run() {
                overlay.setProgress(progress);
            }
        });
    }

    public int getProgress() {
        return progress;
    }

    Activity activity() {
        return ConfigManager.getInstance().getCurrentActivity();
    }

    /**
     * The power user's console session, kept across runs: {"token", "app_id", "app_key",
     * "app_url"}.
     */
    public static class Session {
        private static final String STORE = "WalkMeUser";

        public JSONObject getSessionJson() {
            try {
                String stored = KeyValueStore.getInstance().getString(STORE, "POWER_MODE_SESSION");
                return stored == null ? null : new JSONObject(stored);
            } catch (Exception e) {
                return null;
            }
        }

        public void setSessionJson(JSONObject json) {
            if (json != null) {
                KeyValueStore.getInstance().put(STORE, "POWER_MODE_SESSION", json.toString());
            }
        }

        public void clearSession() {
            KeyValueStore.getInstance().remove(STORE, "POWER_MODE_SESSION");
        }

        private String field(String name) {
            JSONObject json = getSessionJson();
            return json == null ? null : json.optString(name, null);
        }

        public String getAuthToken() {
            return field("token");
        }

        public String getAppId() {
            String id = field("app_id");
            return id != null ? id : ActivityState.getInstance().getAppId();
        }

        public String getAppKey() {
            String key = field("app_key");
            return key != null ? key : ActivityState.getInstance().getAppKey();
        }

        /**
         * The app's console address, with "${ROUTE}" where the route goes.
         */
        public String getAppUrl() {
            String url = field("app_url");
            return url != null ? url : SessionTracker.getInstance().getApiClient().getDtapiUrl()
                    + "private/apps/" + getAppId() + "/${ROUTE}";
        }
    }
}
