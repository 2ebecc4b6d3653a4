/*
 * Tracks the element under the power user's marker. Each update builds a CaptureTarget for the
 * touched view with ElementBuilder. For a WebView it also asks JsBridgeManager for the page
 * element at that point and gets the answer later through a callback. The listener is told what to
 * highlight: a native view, or a page element's frame. While selection is disabled, updates are
 * ignored, so the last result stays as it is.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.view.View;
import android.webkit.WebView;

/**
 * The element under the power user's marker: a native view, or an element of a web page asked
 * from its scripts. It tells its listener what to highlight and keeps the selected result.
 */
public class CapturedElement {
    public static final int NATIVE = 0;
    public static final int WEB = 1;

    private final HighlightListener listener;
    private boolean selectionEnabled = true;
    private View view;
    private CaptureTarget target;
    private boolean selected;
    /**
     * Set by each successful update: WEB when the view is a WebView, NATIVE for any other view.
     */
    private int selectionType = NATIVE;
    /**
     * For a native view, true when its parent is a View. For a web view, set only in the bridge
     * callback: true once the page element is found.
     */
    private boolean hasParent;

    public interface HighlightListener {
        void clearHighlight();

        void showHighlight(View target, RectF area, boolean selected);
    }

    public interface ParentElementCallback {
        void onNotFound();

        void onParentFound(ElementInfo element, boolean singular);
    }

    public CapturedElement(HighlightListener listener) {
        this.listener = listener;
    }

    /**
     * The marker is over the view at the screen point (x, y); with selected the user let go.
     */
    public void update(final View view, int x, int y, final boolean selected) {
        if (!selectionEnabled) {
            return;
        }
        this.view = view;
        this.selected = selected;
        // If building the target throws, target becomes null and nothing is highlighted, so
        // hasResult stays false until a later update succeeds.
        try {
            target = new ElementBuilder(view, ConfigManager.getInstance().getCurrentActivity(), true).build();
        } catch (Exception e) {
            SdkLog.error("Capture failed: " + e.getMessage());
            target = null;
            return;
        }
        if (view instanceof WebView) {
            selectionType = WEB;
            // The bridge takes the point relative to the web view. For example, a touch at (300,
            // 500) on a view whose origin is (0, 200) asks for (300, 300).
            int[] origin = ViewUtils.getLocationOnScreen(view);
            JsBridgeManager.getInstance().requestElementForTouch(x - origin[0], y - origin[1], view,
                    new JsBridgeManager.ElementCallback() {
                        @Override
                        public void onNotFound() {
                            hasParent = false;
                            listener.showHighlight(view, null, selected);
                        }

                        @Override
                        public void onFound(ElementInfo element) {
                            target.setElementInfo(element);
                            hasParent = true;
                            listener.showHighlight(null, element.getFrame(), selected);
                        }
                    });
        } else {
            selectionType = NATIVE;
            hasParent = view.getParent() instanceof View;
            listener.showHighlight(view, null, selected);
        }
    }

    public int getSelectionType() {
        return selectionType;
    }

    public boolean hasParentView() {
        return hasParent;
    }

    /**
     * Clears the result and the highlight, but keeps selectionType, hasParent and whether
     * selection is enabled.
     */
    public void reset() {
        view = null;
        target = null;
        selected = false;
        listener.clearHighlight();
    }

    public void enableSelection() {
        selectionEnabled = true;
    }

    public void disableSelection() {
        selectionEnabled = false;
    }

    /**
     * Needs both the user's release and a target that was built without error.
     */
    public boolean hasResult() {
        return selected && target != null;
    }

    public View getView() {
        return view;
    }

    public CaptureTarget getTarget() {
        return target;
    }
}
