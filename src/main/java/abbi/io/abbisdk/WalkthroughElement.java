/*
 * Describes one UI element the user acts on, either a native view or an element inside a WebView,
 * so that it can be sent as an artifact. Construction captures the element's target data, the
 * current view id, the action, a label, the position and a readable screen name; toArtifactJson
 * packs these into one JSON object whose id is a hash of the target data.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkthroughElement {
    /**
     * "input" for an EditText, "click" for any other view, or the event passed in for a web
     * element.
     */
    private final String action;
    private CaptureTarget target;
    private String viewName = "";

    // elementLabel is set on construction.
    // If null or empty, the first non-empty path.<...>.idName is used.
    private String elementLabel;

    private final String viewId;

    private String position;
    private String webElementDescription;

    public WalkthroughElement(View element, Activity currentActivity) throws JSONException {
        // For the WebView constructor, element info and description are added on top of this built
        // target.
        this.target = new ElementBuilder(element, currentActivity, true).build();

        // The view id is whatever SessionTracker reports as current at construction time, and it
        // also feeds the fallback screen name.
        this.viewId = SessionTracker.getInstance().getCurrentView();

        this.action = (element instanceof EditText) ? "input" : "click";

        this.elementLabel = ViewUtils.getViewLabel(element);

        this.setPosition(element, currentActivity);

        resolveViewName(currentActivity);
    }

    public WalkthroughElement(WebView element, Activity currentActivity, ElementInfo elementInfo, String event, String outerHTMLSnippet)
            throws JSONException {
        this.target = new ElementBuilder(element, currentActivity, true).build();
        // The ElementInfo supplies the description and is stored on the target, so it also becomes
        // part of the target JSON.
        this.webElementDescription = elementInfo.getDescription();
        this.target.setElementInfo(elementInfo);
        this.viewId = SessionTracker.getInstance().getCurrentView();
        this.action = event;
        // For a web element the label is its outer HTML snippet.
        this.elementLabel = outerHTMLSnippet;
        this.setPosition(element, currentActivity);

        resolveViewName(currentActivity);
    }

    private String splitCamelCase(String s) {
        // Inserts a space between a lowercase letter and an uppercase one that follows it, e.g.
        // "ProductDetails" becomes "Product Details"; consecutive capitals stay joined, so
        // "URLView" is unchanged.
        return s.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
    }

    private void resolveViewName(Activity currentActivity) {
        try {
            String viewName = "";
            // Any Throwable from the action bar lookup, e.g. a null title on a platform action
            // bar, is caught here and leaves the name empty so the fallback below applies.
            try {
                if (currentActivity instanceof AppCompatActivity) {
                    ActionBar supportActionBar = ((AppCompatActivity) currentActivity).getSupportActionBar();
                    if (supportActionBar != null && supportActionBar.getTitle() != null) {
                        viewName = supportActionBar.getTitle().toString();
                    }
                } else {
                    android.app.ActionBar actionBar = currentActivity.getActionBar();
                    if (actionBar != null) {
                        viewName = actionBar.getTitle().toString();
                    }
                }

            } catch (Throwable throwable) {
                SdkLog.error(throwable.toString());
            }
            if (viewName.isEmpty()) {
                // Every "Activity" and "Fragment" is removed from the view id before splitting,
                // e.g. "ProductDetailsActivity" becomes "Product Details" and "CheckoutFragment"
                // becomes "Checkout".
                viewName = viewId.replace("Activity", "").replace("Fragment", "");
                viewName = splitCamelCase(viewName);
            }
            this.viewName = viewName;
        } catch (Exception e) {
            SdkLog.error(e.toString());
        }
    }

    private void setPosition(View element, Activity currentActivity) throws JSONException {
        // Container and element sizes and the left and top coordinates come from ViewHighlight;
        // the result is kept as a JSON string rather than an object.
        ViewHighlight highlight = new ViewHighlight(currentActivity, element);

        JSONObject pos = new JSONObject();
        pos.put("screenWidth", highlight.getContainerWidth());
        pos.put("screenHeight", highlight.getContainerHeight());
        pos.put("elementWidth", highlight.getWidth());
        pos.put("elementHeight", highlight.getHeight());
        pos.put("x", highlight.getLeft());
        pos.put("y", highlight.getTop());


        position = pos.toString();
    }

    public JSONObject toArtifactJson() throws JSONException {
        JSONObject elementJson = target.toJson();

        // For an element built from a plain view the description is null, and putting null leaves
        // the key out.
        elementJson.put("web_element_description", webElementDescription);
        String artData = elementJson.toString();
        JSONObject elementObj = new JSONObject();
        elementObj.put("artifact_data", artData);
        // The id is the hash of the exact artifact_data string, so any change in the target JSON,
        // the description included, gives a different id.
        elementObj.put("artifact_id", Hasher.hash(artData));

        // The fallback writes the field itself, so it runs once and later calls reuse its result.
        // A missing or empty path leaves the label null or empty; a path with no non-empty idName
        // ends with "".
        if (elementLabel == null || elementLabel.equals("")) {
            JSONArray elementPath;
            if ((elementPath = elementJson.optJSONArray("path")) != null) {
                if (elementPath.length() > 0) {
                    for (int i = 0; i < elementPath.length(); i++) {
                        String idName = elementPath.getJSONObject(i).optString("idName");
                        if (idName != null && !idName.isEmpty()) {
                            elementLabel = idName;
                            break;
                        } else {
                            elementLabel = "";
                        }
                    }
                }
            }
        }

        elementObj.put("artifact_label", elementLabel);

        elementObj.put("view_id", viewId);
        elementObj.put("view_name", viewName);
        elementObj.put("action", action);
        elementObj.put("position", position);
        elementObj.put("type", "element");
        elementObj.put("is_hybrid", this.target.isHybrid());

        return elementObj;
    }

    public CaptureTarget getTarget() {
        return this.target;
    }

    public String getPosition() {
        return this.position;
    }

    @Override
    public String toString() {
        return "WalkthroughElement{" +
                "mElementJson=" + target +
                ", mElementLabel='" + elementLabel + '\'' +
                ", mCurrentScreen='" + viewId + '\'' +
                ", mAction='" + action + '\'' +
                ", mPosition='" + position + '\'' +
                '}';
    }
}
