/*
 * Callbacks fired when a screen is shown and when it is hidden.
 */
package abbi.io.abbisdk;

public interface ScreenListener {

    void onScreenShown();

    void onScreenHidden();
}
