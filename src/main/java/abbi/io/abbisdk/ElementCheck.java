package abbi.io.abbisdk;

import android.app.Activity;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks for the view of a captured target in an activity: by its id name, or else along its
 * recorded path. Status 0 means found and visible, 1 not found, 2 found but not visible.
 */
public class ElementCheck {
    public static final int FOUND = 0;
    public static final int NOT_FOUND = 1;
    public static final int NOT_VISIBLE = 2;

    private final CaptureTarget target;
    private View view;
    private ViewGroup scrolledContainer;
    private int status = NOT_FOUND;

    /**
     * @param scrollAllowed  a target inside a scroll container is scrolled into view
     * @param requireVisible a found view counts only when it is shown on screen
     */
    public ElementCheck(Activity activity, ActionPayload payload, boolean scrollAllowed, boolean requireVisible) {
        target = payload == null ? null : payload.getTarget();
        if (activity == null || target == null) {
            return;
        }
        view = locate(activity);
        if (view == null) {
            return;
        }
        scrolledContainer = (ViewGroup) ViewUtils.findParentOfType(view, new Class[]{ScrollView.class,
                NestedScrollView.class, HorizontalScrollView.class, AbsListView.class});
        if (scrollAllowed && scrolledContainer != null) {
            view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        }
        boolean visible = view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
        status = visible || !requireVisible ? FOUND : NOT_VISIBLE;
    }

    private View locate(Activity activity) {
        if (target.hasId()) {
            int id = activity.getResources().getIdentifier(target.getId(), "id", activity.getPackageName());
            View byId = id != 0 ? activity.findViewById(id) : null;
            if (byId == null && id == 0) {
                id = activity.getResources().getIdentifier(target.getId(), "id", "android");
                byId = id != 0 ? activity.findViewById(id) : null;
            }
            if (byId != null) {
                return byId;
            }
        }
        View current = ViewUtils.getContentView(activity);
        JSONArray path = target.getPath();
        for (int i = 0; i < path.length() && current != null; i++) {
            JSONObject node = path.optJSONObject(i);
            if (!(current instanceof ViewGroup) || node == null) {
                return null;
            }
            ViewGroup group = (ViewGroup) current;
            int index = node.optInt("index");
            View child = index < group.getChildCount() ? group.getChildAt(index) : null;
            current = child != null && child.getClass().getName().equals(node.optString("className")) ? child : null;
        }
        return path.length() == 0 ? null : current;
    }

    /**
     * The view, or null when it is not there.
     */
    public View find() {
        return view;
    }

    public int getStatus() {
        return status;
    }

    public View getView() {
        return view;
    }

    /**
     * The view's direct parent, which wraps it.
     */
    public ViewGroup getWrapperView() {
        return view != null && view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
    }

    public ViewGroup getScrolledContainer() {
        return scrolledContainer;
    }

    public int getScrollOffset() {
        return scrolledContainer == null ? 0 : scrolledContainer.getScrollY();
    }

    public CaptureTarget getCaptureTarget() {
        return target;
    }
}
