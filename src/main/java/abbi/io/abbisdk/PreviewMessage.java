/*
 * Holds one snapshot of what the power-mode overlay shows. Every field is final and set once by
 * the package-private constructor, so messages are built only inside this package and never change
 * after they are published.
 */
package abbi.io.abbisdk;

/**
 * What the power-mode overlay shows: its state, a caption, the flags of the bubble (active,
 * visible, ok) and, while previewing a walkthrough, the capture request.
 */
public class PreviewMessage {
    /**
     * These state codes run from 0 to 7 and are compared with getState(). For example,
     * PresenterContext.publish brings the power-mode screen up only when the state equals MENU
     * (5).
     */
    public static final int HIDDEN = 0;
    public static final int PREVIEW = 1;
    public static final int SEARCHING = 2;
    public static final int CAPTURE = 3;
    public static final int LOADING = 4;
    public static final int MENU = 5;
    public static final int ELEMENT = 6;
    public static final int LIST = 7;

    final int state;
    final String caption;
    final boolean active;
    final boolean visible;
    final boolean ok;
    final CaptureRequest request;

    PreviewMessage(int state, String caption, boolean active, boolean visible, boolean ok, CaptureRequest request) {
        this.state = state;
        this.caption = caption;
        this.active = active;
        this.visible = visible;
        this.ok = ok;
        this.request = request;
    }

    public int getState() {
        return state;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isOk() {
        return ok;
    }

    public CaptureRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        // Used for the debug log line in publish. The capture request is left out, so two messages
        // that differ only in their request log the same.
        return "state=" + state + " caption=" + caption + " active=" + active + " visible=" + visible + " ok=" + ok;
    }
}
