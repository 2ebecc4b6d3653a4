/*
 * Holds a step's target element: label, type, action, call-to-action text and id, capture position
 * and flags, plus an ActionPayload whose CaptureTarget is read through getData and replaced
 * through setData. It is built either from element JSON or as a copy of another element, and
 * toJson writes it back with the capture data nested as a string.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

public class StepElement {
    private String label;
    private String type;
    private String action;
    private String cta;
    private String capturePosition;
    private long elementId;
    private int ctaId;
    private boolean isHybrid;
    private boolean autoFocus;
    private boolean skippable;
    private ActionPayload dataHolder;

    /**
     * The copy gets its own ActionPayload object, so setData on the copy replaces the target in
     * that new payload only.
     */
    public StepElement(StepElement other) {
        this.dataHolder = new ActionPayload(other.getDataHolder());
        this.label = other.getLabel();
        this.type = other.getType();
        this.action = other.getAction();
        this.cta = other.getCta();
        this.capturePosition = other.getCapturePosition();
        this.ctaId = other.getCtaId();
        this.elementId = other.getElementId();
        this.isHybrid = other.isHybrid();
        this.autoFocus = other.isAutoFocus();
        this.skippable = other.isSkippable();
    }

    /**
     * The whole element JSON also feeds ActionPayload. autoFocus defaults to true and skippable to
     * false. elementId is set after the try block, so it is assigned even when parsing fails.
     */
    public StepElement(JSONObject jsonObject, long elementId) {
        try {
            this.dataHolder = new ActionPayload(jsonObject);
            this.label = jsonObject.optString("label");
            this.type = jsonObject.optString("type");
            this.action = jsonObject.optString("action");
            this.cta = jsonObject.optString("cta");
            this.capturePosition = jsonObject.optString("capture_position");
            this.ctaId = jsonObject.optInt("cta_id");
            this.isHybrid = jsonObject.optBoolean("is_hybrid");
            this.autoFocus = jsonObject.optBoolean("input_auto_focus", true);
            this.skippable = jsonObject.optBoolean("skippable", false);
        } catch (Exception e) {
            SdkLog.error("Couldn't parse element object: " + e.toString());
        }
        this.elementId = elementId;
    }

    public JSONObject toJson() {
        JSONObject elementJson = new JSONObject();
        try {
            // The capture data is nested as a JSON string, not as an object.
            elementJson.put("data", getData().toJson().toString());
            elementJson.put("label", getLabel());
            elementJson.put("type", getType());
            elementJson.put("action", getAction());
            elementJson.put("cta", getCta());
            elementJson.put("capture_position", getCapturePosition());
            elementJson.put("cta_id", getCtaId());
            elementJson.put("elementid", getElementId());
            elementJson.put("is_hybrid", isHybrid());
            elementJson.put("input_auto_focus", isAutoFocus());
        } catch (JSONException e) {
            SdkLog.error("JSONException: " + e.getMessage());
        }
        return elementJson;
    }

    public void setData(CaptureTarget data) {
        this.dataHolder.setTarget(data);
    }

    public void setCapturePosition(String capturePosition) {
        this.capturePosition = capturePosition;
    }

    public CaptureTarget getData() {
        return dataHolder.getTarget();
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getCta() {
        return cta;
    }

    public String getCapturePosition() {
        return capturePosition;
    }

    public long getElementId() {
        return elementId;
    }

    public int getCtaId() {
        return ctaId;
    }

    public boolean isHybrid() {
        return isHybrid;
    }

    public ActionPayload getDataHolder() {
        return dataHolder;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    /**
     * Decided by action rather than type, unlike ElementInfo.isInput, which checks type.
     */
    public boolean isInput() {
        return action.equals("input");
    }

    public boolean isSkippable() {
        return skippable;
    }
}
