/*
 * Turns a live view into a CaptureTarget. It walks up from the view until it reaches the
 * activity's content root or a parent that is not a View, recording one node per step, then
 * reverses the nodes so they read root-down. The target also keeps the view's id name, a URL (a
 * WebView's page, otherwise the activity class name), the orientation, and whether the view is an
 * EditText or a WebView.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records a live view as a CaptureTarget: its path from the activity's content root.
 */
public class ElementBuilder {
    private final View view;
    private final Activity activity;
    private final boolean withLabels;

    public ElementBuilder(View view, Activity activity, boolean withLabels) {
        this.view = view;
        this.activity = activity;
        this.withLabels = withLabels;
    }

    public CaptureTarget build() throws org.json.JSONException {
        JSONArray path = new JSONArray();
        View root = ViewUtils.getContentView(activity);
        View current = view;
        // The root itself is never recorded, so a direct child of the root yields a one-node path.
        while (current != null && current != root) {
            JSONObject node = new JSONObject();
            node.put("className", current.getClass().getName());
            node.put("idName", current.getId() != View.NO_ID ? ViewUtils.getViewName(current) : "");
            ViewParent parent = current.getParent();
            // A parent that is not a ViewGroup, such as the view root, gives index 0.
            node.put("index", parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(current) : 0);
            if (withLabels) {
                node.put("label", ViewUtils.getViewLabel(current));
            }
            path.put(node);
            current = parent instanceof View ? (View) parent : null;
        }
        JSONArray fromRoot = new JSONArray();
        // Reversed so node 0 is the root's child and the last node is the view itself, the order
        // ElementCheck walks when it looks the view up from the content root.
        for (int i = path.length() - 1; i >= 0; i--) {
            fromRoot.put(path.get(i));
        }
        String id = view.getId() != View.NO_ID ? ViewUtils.getViewName(view) : null;
        String url = view instanceof WebView ? ((WebView) view).getUrl() : activity.getClass().getName();
        return new CaptureTarget(fromRoot, id, url, activity.getResources().getConfiguration().orientation,
                view instanceof EditText, view instanceof WebView);
    }
}
