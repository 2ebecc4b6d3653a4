package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * General purpose View for providing capture selection metadata.
 */
public class PointSelectorView extends RelativeLayout
        implements CapturedElement.HighlightListener, DraggableMarker.DragListener, View.OnTouchListener {
    /**
     * Marker which indicates selected value.
     */
    private DraggableMarker marker;
    /**
     * Wrapper for result selection metadata.
     */
    private CapturedElement selector;
    /**
     * Active highlighted element.
     */
    private RelativeLayout highlightView;
    /**
     * Selection listener.
     */
    private SelectionListener listener;

    /**
     * Initialize view and all required components.
     * @param context App context.
     * @param listener Selection listener.
     */
    public PointSelectorView(Context context, SelectionListener listener) {
        super(context);
        setClickable(true);
        setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        marker = new DraggableMarker(context, this);
        selector = new CapturedElement(this);
        addView(marker);

        setOnTouchListener(this);
        this.listener = listener;
    }

    /**
     * Clear all active highlights
     */
    @Override
    public void clearHighlight() {
        // The reference is cleared only when the highlight is attached. A detached highlightView
        // stays referenced.
        if (highlightView != null && highlightView.getParent() != null) {
            removeView(highlightView);
            highlightView = null;
        }
    }

    @Override
    public void onMarkerMoved(final int x, final int y, final boolean selected) {
        // Posting to the main looper runs the lookup and selector update on the UI thread. It also
        // runs them after the current event dispatch, whichever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewGroup root = ViewUtils.getContentView(ConfigManager.getInstance().getCurrentActivity());
                // A null target means no view was found at the point, so nothing is reported or
                // updated.
                View target = ViewFinder.findViewAt(root, x, y);
                if (target != null) {
                    if (selected) {
                        // On a final selection the listener is told NATIVE, with a parent check
                        // on the raw target, before the selector is updated.
                        listener.onSelected(CapturedElement.NATIVE, target.getParent() != null && target.getParent() instanceof View);
                    }
                    selector.update(target, x, y, selected);
                }
            }
        });
    }

    @Override
    public void showHighlight(View target, RectF area, boolean selected) {
        // With nothing to draw, the existing highlight is left in place.
        if (target == null && area == null) {
            return;
        }
        // Only one highlight view exists at a time.
        clearHighlight();

        // Unselected highlights insert the alpha byte 7D (125 of 255, about half opaque), e.g.
        // "#RRGGBB" becomes "#7DRRGGBB". This requires accentColor to be a six-digit "#RRGGBB"
        // string.
        int color = Color.parseColor(selected ? Defaults.accentColor : Defaults.accentColor.replace("#", "#7D"));
        highlightView = target != null
                ? ViewUtils.createViewHighlight(target, color, 10)
                : ViewUtils.createAreaHighlight(area, color, 10);
        addView(highlightView);
        listener.onSelected(selector.getSelectionType(), selector.hasParentView());
    }

    /**
     * Center marker within its parent size.
     */
    public void centerMarker() {
        // The marker is centered from this view's own size, not from a touch point as in centerAt.
        marker.setX((getWidth() - marker.getWidth()) / 2);
        marker.setY((getHeight() - marker.getHeight()) / 2);
        clearHighlight();
        selector.reset();
    }

    /**
     * Enable active selection underneath the marker.
     */
    public void enableSelection() {
        selector.enableSelection();
    }

    /**
     * Disable active selection underneath the marker.
     */
    public void disableSelection() {
        selector.disableSelection();
    }

    /**
     * Get current selection result.
     * @return Selected data.
     */
    public CapturedElement getResult() {
        // Returns null whenever there is no result, so callers only need a null check.
        return selector != null && selector.hasResult() ? selector : null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are passed as parent coordinates. They agree only while this
            // view's top-left sits at the screen origin.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            marker.centerAt(x, y);
            onMarkerMoved(x, y, true);
        }
        // Returning false lets this clickable view's own touch handling run as well.
        return false;
    }

    /**
     * Listener interface for providing selection status details.
     */
    public interface SelectionListener {
        /**
         * Called when the selection in view is updated.
         * @param selectionType Selected element type.
         * @param hasParent Whether the selected view has a parent view.
         */
        void onSelected(int selectionType, boolean hasParent);
    }
}
