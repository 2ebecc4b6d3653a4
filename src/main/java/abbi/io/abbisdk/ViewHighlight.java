/*
 * Holds a snapshot of a view's position and its container's size, and derives from them the shape
 * drawn around the view. Both constructors and setTop fill the derived fields in the same order:
 * shape choice, center, radius, bounds, padding. draw uses these stored values and the optional
 * custom radii. It paints either a rounded rectangle, grown by the radius where it fits, or an
 * oval sized by padding plus half the radius. The container size is never refreshed after
 * construction.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Highlight geometry for a view: left/top/width/height in content coordinates plus derived center,
 * radius, bounds and padding. draw() picks a rounded rectangle or an oval from the rectangular flag.
 */
public class ViewHighlight {

    private int left;
    private int top;
    private int width;
    private int height;
    private Point center;
    private boolean rectangular;
    private View view;
    private int minRadius;
    private int padding;
    private RectF bounds;
    private int radius;
    /**
     * Null means the computed radius is used. The setters pass a given value through
     * ViewUtils.dpToPx.
     */
    private Integer customRadiusX = null;
    private Integer customRadiusY = null;
    private WeakReference<Activity> activityRef;
    /**
     * Snapshot used by computeRectangular, draw and isInContainer.
     */
    private int containerWidth;
    private int containerHeight;

    /**
     * Container size is read from the content view at construction. Before that view is laid out
     * both sizes are 0, which makes computeRectangular return true.
     */
    public ViewHighlight(Activity context, View view) {
        activityRef = new WeakReference<>(context);
        ViewGroup root = ViewUtils.getContentView(context);
        containerWidth = root.getWidth();
        containerHeight = root.getHeight();

        this.view = view;

        int[] xy = new int[2];
        view.getLocationInWindow(xy);

        left = xy[0];
        top = ViewUtils.toContentY(xy[1]);
        width = view.getWidth();
        height = view.getHeight();
        minRadius = ViewUtils.dpToPx(8);

        // Order matters: computeRectangular needs the size and container fields, and computePadding
        // reads bounds, so it must run after computeBounds.
        rectangular = computeRectangular();
        center = new Point(left + width / 2, top + height / 2);
        radius = computeRadius();
        bounds = computeBounds();
        padding = computePadding();
    }

    /**
     * Takes position and size from the given bounds instead of the view's window location. The top
     * still goes through ViewUtils.toContentY, as in the other constructor.
     */
    public ViewHighlight(Activity context, View view, RectF bounds) {
        activityRef = new WeakReference<>(context);
        this.view = view;

        left = (int)bounds.left;
        top = ViewUtils.toContentY((int)bounds.top);
        width = (int) bounds.width();
        height = (int) bounds.height();

        minRadius = ViewUtils.dpToPx(8);
        ViewGroup root = ViewUtils.getContentView(context);
        containerWidth = root.getWidth();
        containerHeight = root.getHeight();
        rectangular = computeRectangular();
        center = new Point(left + width / 2, top + height / 2);
        radius = computeRadius();
        this.bounds = computeBounds();
        padding = computePadding();
    }

    /**
     * One twentieth of the shorter side, raised to minRadius. A 300x100 view gives 100/20 = 5,
     * which is raised to minRadius; a 600x400 view gives 20 if that is above minRadius.
     */
    private int computeRadius() {
        final int shortSize = (width > height) ? height : width;
        int radius = shortSize / 20;
        if (radius < minRadius) {
            radius = minRadius;
        }
        return radius;
    }

    /**
     * With a 1080x1920 container the threshold is 1080 and the limit is (1080/10)*4 = 432. Views
     * whose average side is over 432 px are rectangles, and those under dpToPx(40) are ovals.
     * Between those limits, a width-to-height ratio between 0.8 and 1.2 gives an oval: 200x190 is
     * an oval and 400x100 is a rectangle.
     */
    private boolean computeRectangular() {
        int avgSize = (width + height) / 2;
        int threshold = (containerHeight > containerWidth) ? containerWidth : containerHeight;

        if (avgSize > (threshold / 10) * 4) {
            return true;
        } else if (avgSize < ViewUtils.dpToPx(40)) {
            return false;
        }

        if (width * 1.2 > height && height > width * 0.8) {
            return false;
        }

        if (height * 1.2 > width && width > height * 0.8) {
            return false;
        }

        return true;
    }

    /**
     * Half the longer side of the bounds times sqrt(2), which is the distance from the center to a
     * corner of a square with that half-side. Bounds of 200x100 give 100 * 0.7071 * 2 = 141.
     */
    private int computePadding() {
        int hypotenuse = Math.max((int)bounds.width() / 2, (int)bounds.height() / 2);
        double halfDiagonal = Math.sqrt(2.0) / 2.0;
        return (int)(hypotenuse * halfDiagonal * 2.0);
    }

    private RectF computeBounds() {
        return new RectF(left, top, left + width, top + height);
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    /**
     * When custom radii are set, they replace the computed radius in both branches.
     */
    public void draw(Canvas canvas, Paint paint) {
        if (isRectangular()) {
            final int rx = this.customRadiusX != null ? this.customRadiusX : radius;
            final int ry = this.customRadiusY != null ? this.customRadiusY : radius;
            // The shape grows on an axis only if both grown edges stay strictly inside the
            // container. With left 10 and rx 16 the left edge would be -6, so there is no
            // horizontal growth and the view's own edges are kept.
            final boolean widthPadding = left - rx > 0 && left + rx + width < containerWidth;
            final boolean heightPadding = top - ry > 0 && top + ry + height < containerHeight;

            int left = widthPadding ? this.left - rx : this.left;
            int top = heightPadding ? this.top - ry : this.top;
            int right = widthPadding ? this.left + width + rx : this.left + width;
            int bottom = heightPadding ? this.top + height + ry : this.top + height;

            // Clamping still matters when the view itself lies partly outside the container.
            if (left < 0) {
                left = 0;
            }

            if (top < 0) {
                top = 0;
            }

            if (right > this.containerWidth) {
                right = this.containerWidth;
            }

            if (bottom > this.containerHeight) {
                bottom = this.containerHeight;
            }

            final RectF rect = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rect, rx, ry, paint);
        } else {
            final int cx = center.x;
            final int cy = center.y;
            // Oval radius is padding plus half the radius: with padding 141 and radius 16, rx =
            // 141 + 8 = 149, centered on the view's center.
            final int rx = padding + (this.customRadiusX != null ? this.customRadiusX : this.radius / 2);
            final int ry = padding + (this.customRadiusY != null ? this.customRadiusY : this.radius / 2);
            final RectF rect = new RectF(cx - rx, cy - ry, cx + rx, cy + ry);
            canvas.drawOval(rect, paint);
        }
    }

    //region setters & getters

    public void setCustomRadiusX(Integer customRadiusX) {
        this.customRadiusX = customRadiusX != null ? ViewUtils.dpToPx(customRadiusX) : null;
    }

    /**
     * Rounds the float bounds to the nearest integers.
     */
    public Rect getRect() {
        final Rect rect = new Rect();
        bounds.round(rect);
        return rect;
    }

    /**
     * Recomputes every derived field after a vertical move, in the constructor's order, because
     * computePadding reads the new bounds.
     */
    public void setTop(int top) {
        this.top = top;
        this.rectangular = computeRectangular();
        this.center = new Point(left + width / 2, this.top + height / 2);
        this.radius = computeRadius();
        this.bounds = computeBounds();
        this.padding = computePadding();
    }

    public void setCustomRadiusY(Integer customRadiusY) {
        this.customRadiusY = customRadiusY != null ? ViewUtils.dpToPx(customRadiusY) : null;
    }

    public boolean isRectangular() {
        return rectangular;
    }

    public View getView() {
        return this.view;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTop() {
        return top;
    }

    public int getLeft() {
        return left;
    }

    public int getContainerWidth() {
        return containerWidth;
    }

    public int getContainerHeight() {
        return containerHeight;
    }

    /**
     * Returns null once the activity has been garbage collected.
     */
    public Activity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }
        return null;
    }

    public int getRadius() {
        return radius;
    }
    //endregion

    public boolean isInContainer() {
        final Rect containerRect = new Rect(0, 0, containerWidth, containerHeight);
        return containerRect.contains(getRect());
    }
}
