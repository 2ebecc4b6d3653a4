package abbi.io.abbisdk;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the view the user points at.
 */
public class ViewFinder {

    /**
     * The deepest visible view of the app under the screen point (x, y), or null: the SDK's own
     * views on top of it are passed over.
     */
    public static View findViewAt(ViewGroup root, int x, int y) {
        if (root == null || !contains(root, x, y)) {
            return null;
        }
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View child = root.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || isOwnView(child) || !contains(child, x, y)) {
                continue;
            }
            if (child instanceof ViewGroup) {
                View inner = findViewAt((ViewGroup) child, x, y);
                return inner != null ? inner : child;
            }
            return child;
        }
        return root;
    }

    /**
     * The views the SDK tags as its own, its campaigns' full-screen layers, and its tooltip and
     * spotlight overlays.
     */
    private static boolean isOwnView(View view) {
        Object tag = view.getTag();
        return "WALKME_VIEW".equals(tag) || "WALKME_NON_CLICKABLE_VIEW".equals(tag) || "WM_SPOTLIGHT".equals(tag)
                || view instanceof FullScreenLayout || view instanceof Tooltip.TooltipView || view instanceof SpotlightView;
    }

    private static boolean contains(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }
}
