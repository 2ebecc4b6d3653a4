package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Draggable marker.
 */
public class DraggableMarker extends AppCompatImageView implements View.OnTouchListener {
    /**
     * X coordinate of marker start point.
     */
    private int startX;
    /**
     * Y coordinate of marker start point.
     */
    private int startY;
    /**
     * X coordinate of touched point.
     */
    private float downRawX;
    /**
     * Y coordinate of touched point.
     */
    private float downRawY;
    /**
     * Drag event listener callback.
     */
    private DragListener listener;

    /**
     * Initialize marker.
     * @param context App context.
     * @param listener Drag event listener.
     */
    public DraggableMarker(Context context, DragListener listener) {
        // The layout params are built for a RelativeLayout parent, where CENTER_IN_PARENT places
        // the marker until it is first dragged or moved with setX/setY.
        super(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
        ViewCompat.setElevation(this, 4);

        loadImage();

        setOnTouchListener(this);
        this.listener = listener;
    }

    /**
     * Load target marker image.
     */
    private void loadImage() {
        Bitmap image = AssetCache.getInstance().getAsset(ImageKeys.markerImage);
        if (image != null) {
            setImageBitmap(image);
        } else {
            SdkLog.error("Failed to load image.");
            setImageResource(R.drawable.abbi_marker);
        }
    }

    /**
     * Center marker at provided point.
     * @param x X coordinate within parent frame.
     * @param y Y coordinate within parent frame.
     */
    public void centerAt(int x, int y) {
        // Before the first layout, width and height are 0, so the marker's top-left corner, not
        // its center, lands on (x, y).
        setX(x - getWidth() / 2);
        setY(y - getHeight() / 2);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates give an offset that does not change as the view moves
                // under the finger. startX/startY fix the view position at touch-down, so each
                // MOVE is applied from there instead of adding up.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = (int) view.getX();
                startY = (int) view.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Finger lift reports the center with selected=true and returns early, so the
                // selected=false report below is skipped.
                listener.onMarkerMoved(
                        (int) view.getX() + view.getWidth() / 2,
                        (int) view.getY() + view.getHeight() / 2,
                        true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float offsetX = event.getRawX() - downRawX;
                float offsetY = event.getRawY() - downRawY;
                // The cast truncates toward zero, e.g. 100 + 3.7 gives 103.
                int newX = (int) (startX + offsetX);
                int newY = (int) (startY + offsetY);

                view.setX(newX);
                view.setY(newY);
                break;
            default:
                // Other actions, such as CANCEL, are consumed without notifying the listener.
                return true;
        }
        // DOWN and MOVE reach this point, reporting the marker center as a not-yet-selected
        // position.
        listener.onMarkerMoved(
                (int) view.getX() + view.getWidth() / 2,
                (int) view.getY() + view.getHeight() / 2,
                false);
        return true;
    }

    /**
     * Listener for drag events.
     */
    public interface DragListener {
        /**
         * Called when marker is moved.
         * @param x X coordinate.
         * @param y Y coordinate.
         * @param selected Indicates whether element is selected.
         */
        void onMarkerMoved(int x, int y, boolean selected);
    }
}
