package abbi.io.abbisdk;

import android.content.res.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How to find one target again: the path of views from the content root down to it (class, id
 * name and child index of each), the screen it was on and its orientation, and whether it is an
 * input or sits in a web view (hybrid). A web target also carries its page element, and the last
 * lookup its result.
 */
public class CaptureTarget {
    private JSONArray path = new JSONArray();
    private String id;
    private String url;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private boolean input;
    private boolean hybrid;
    private boolean scroll;
    private int stepTotal;
    private ElementInfo elementInfo;
    private ElementCheck elementCheck;

    public CaptureTarget() {
    }

    public CaptureTarget(CaptureTarget other) {
        this(other.toJson());
        elementInfo = other.elementInfo;
        elementCheck = other.elementCheck;
    }

    public CaptureTarget(JSONObject json) {
        JSONArray stored = json.optJSONArray("path");
        path = stored != null ? stored : new JSONArray();
        id = json.optString("id", null);
        url = json.optString("url", null);
        orientation = json.optInt("orientation", Configuration.ORIENTATION_PORTRAIT);
        input = json.optBoolean("is_input");
        hybrid = json.optBoolean("is_hybrid");
        scroll = json.optBoolean("scroll");
        stepTotal = json.optInt("step_total");
        // A web element is captured with the page's description of it.
        String description = json.optString("web_element_description", null);
        if (description != null) {
            elementInfo = new ElementInfo("{\"elemDesc\":" + JSONObject.quote(description) + "}", null);
        }
    }

    CaptureTarget(JSONArray path, String id, String url, int orientation, boolean input, boolean hybrid) {
        this.path = path;
        this.id = id;
        this.url = url;
        this.orientation = orientation;
        this.input = input;
        this.hybrid = hybrid;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("path", path);
            json.put("id", id);
            json.put("url", url);
            json.put("orientation", orientation);
            json.put("is_input", input);
            json.put("is_hybrid", hybrid);
            json.put("scroll", scroll);
            json.put("step_total", stepTotal);
        } catch (Exception e) {
            SdkLog.error("CaptureTarget " + e.getMessage());
        }
        return json;
    }

    public JSONArray getPath() {
        return path;
    }

    public boolean hasId() {
        return id != null && !id.isEmpty();
    }

    /**
     * The target view's id name.
     */
    public String getId() {
        return id;
    }

    /**
     * Where the target was captured: the web page, or the activity.
     */
    public String getUrl() {
        return url;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isInput() {
        return input || (elementInfo != null && elementInfo.isInput());
    }

    public boolean isHybrid() {
        return hybrid;
    }

    public boolean hasScroll() {
        return scroll;
    }

    public int getStepTotal() {
        return stepTotal;
    }

    public ElementInfo getElementInfo() {
        return elementInfo;
    }

    public void setElementInfo(ElementInfo elementInfo) {
        this.elementInfo = elementInfo;
    }

    public ElementCheck getElementCheck() {
        return elementCheck;
    }

    public void setElementCheck(ElementCheck elementCheck) {
        this.elementCheck = elementCheck;
    }

    /**
     * A web element is placed from its page frame, which needs a moment after it is found.
     */
    public boolean needsDelay() {
        return elementInfo != null;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
