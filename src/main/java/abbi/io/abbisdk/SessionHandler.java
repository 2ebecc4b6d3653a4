package abbi.io.abbisdk;

/**
 * The session the server opened for this run (from the app definition's context). Starting one
 * rolls the CTA history over and sends session_started.
 */
public class SessionHandler {

    private static SessionHandler instance;
    private String sessionKey;
    private String sessionId = "";
    private long startTime = System.currentTimeMillis() / 1000;

    public static synchronized SessionHandler getInstance() {
        if (instance == null) {
            instance = new SessionHandler();
        }
        return instance;
    }

    /**
     * @param offsetSeconds how long ago the session started
     */
    public void startSession(String sessionKey, String sessionId, int offsetSeconds) {
        synchronized (this) {
            if (sessionId.equals(this.sessionId)) {
                return;
            }
            this.sessionKey = sessionKey;
            this.sessionId = sessionId;
            this.startTime = System.currentTimeMillis() / 1000 - offsetSeconds;
        }
        CtaTracker.getInstance().rollSession();
        SessionTracker.getInstance().startSession();
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized String getSessionKey() {
        return sessionKey;
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    /**
     * Forgets the session, so the next one the server gives starts afresh.
     */
    public synchronized void clear() {
        sessionKey = null;
        sessionId = "";
        startTime = System.currentTimeMillis() / 1000;
    }
}
