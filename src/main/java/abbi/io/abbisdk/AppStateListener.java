/*
 * Callbacks for session start and end, and app foreground and background changes.
 */
package abbi.io.abbisdk;

public interface AppStateListener {
    public void onSessionStart();
    public void onSessionEnd();
    public void onAppForeground();
    public void onAppBackground();
}
