package abbi.io.abbisdk;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the view the user points at.
 */
public class ViewFinder {

    /**
     * The deepest visible view under the screen point (x, y), or null.
     */
    public static View findViewAt(ViewGroup root, int x, int y) {
        if (root == null || !contains(root, x, y)) {
            return null;
        }
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View child = root.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || !contains(child, x, y)) {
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

    private static boolean contains(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return x >= location[0] && x < location[0] + view.getWidth()
                && y >= location[1] && y < location[1] + view.getHeight();
    }
}
