/*
 * Wraps an element's JSON and parses its "data" field, given either as a nested object or as JSON
 * text, into a CaptureTarget held beside it. toJson writes that target back as text, so edits to
 * the target show up in any later copy or serialization.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * A captured element as the server keeps it: id, name, the screen it is on, and how to find it
 * ("data", the capture target as a JSON text).
 */
public class ActionPayload {
    private final JSONObject json;
    private CaptureTarget target;

    public ActionPayload() {
        this(new JSONObject());
    }

    public ActionPayload(JSONObject json) {
        // A null JSON becomes an empty one, so the getters return "" instead of failing.
        this.json = json == null ? new JSONObject() : json;
        Object data = this.json.opt("data");
        try {
            if (data instanceof JSONObject) {
                target = new CaptureTarget((JSONObject) data);
            } else if (data instanceof String && !((String) data).isEmpty()) {
                target = new CaptureTarget(new JSONObject((String) data));
            }
        } catch (Exception e) {
            SdkLog.error("Bad element data: " + e.getMessage());
        }
        // Absent, empty or unparsable data leaves an empty target, so the constructor never leaves
        // the target null; only setTarget can.
        if (target == null) {
            target = new CaptureTarget();
        }
    }

    public ActionPayload(ActionPayload other) {
        this(other.toJsonObject());
    }

    public String getId() {
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public ScreenObject getScreen() {
        ScreenObject screen = new ScreenObject();
        JSONObject screenJson = json.optJSONObject("screen");
        if (screenJson != null) {
            screen.setId(screenJson.optString("id"));
            screen.setName(screenJson.optString("name"));
            screen.setData(screenJson.optString("data"));
        }
        return screen;
    }

    public CaptureTarget getTarget() {
        return target;
    }

    public void setTarget(CaptureTarget target) {
        this.target = target;
    }

    public JSONObject getJson() {
        return json;
    }

    private JSONObject toJsonObject() {
        try {
            // The copy comes from a text round trip, so the wrapped JSON is left untouched; on any
            // failure the wrapped object itself is returned, without the current target.
            JSONObject copy = new JSONObject(json.toString());
            copy.put("data", target.toJson().toString());
            return copy;
        } catch (Exception e) {
            return json;
        }
    }

    public String toJson() {
        return toJsonObject().toString();
    }
}
