package abbi.io.abbisdk;

/**
 * Holds walkthroughs back while the app moves to another screen (a safe start opening its URL).
 * Resuming runs a decision pass, so a parked walkthrough goes on.
 */
public class WalkthroughRunner {

    private volatile boolean paused;

    public void pause() {
        paused = true;
    }

    public void resume() {
        if (paused) {
            paused = false;
            PromotionManager.getInstance().decide();
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
