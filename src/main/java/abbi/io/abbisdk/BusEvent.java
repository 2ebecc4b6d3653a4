package abbi.io.abbisdk;

/**
 * Builds the messages the power-mode presenters send to the overlay.
 */
public class BusEvent {

    public static PreviewMessage createHidden() {
        return new PreviewMessage(PreviewMessage.HIDDEN, null, false, false, true, null);
    }

    /**
     * A walkthrough preview with its step state; null hides the progress.
     */
    public static PreviewMessage create(CaptureRequest request) {
        return new PreviewMessage(PreviewMessage.PREVIEW, request == null ? null : request.getCampaignName(),
                request != null, request != null && !request.isHidden(), true, request);
    }

    /**
     * Searching for the step's target (true) or done searching.
     */
    public static PreviewMessage create(boolean searching) {
        return new PreviewMessage(PreviewMessage.SEARCHING, searching ? "Searching..." : null, searching, true, true, null);
    }

    public static PreviewMessage create(boolean active, String caption, boolean ok) {
        return new PreviewMessage(PreviewMessage.CAPTURE, caption, active, true, ok, null);
    }

    /**
     * @param state 8 capturing, 9 session end, 10 interacting, 11 session start
     */
    public static PreviewMessage create(boolean active, boolean visible, String caption, int state, boolean ok) {
        return new PreviewMessage(state, caption, active, visible, ok, null);
    }

    public static PreviewMessage create() {
        return new PreviewMessage(PreviewMessage.LIST, null, false, false, true, null);
    }

    public static PreviewMessage loading() {
        return new PreviewMessage(PreviewMessage.LOADING, "Loading...", true, true, true, null);
    }

    public static PreviewMessage menu() {
        return new PreviewMessage(PreviewMessage.MENU, null, false, true, true, null);
    }

    public static PreviewMessage element(boolean notFound, boolean loading) {
        return new PreviewMessage(PreviewMessage.ELEMENT, notFound ? "Element not found" : loading ? "Searching..." : null,
                loading, true, !notFound, null);
    }
}
