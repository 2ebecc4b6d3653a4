/*
 * Describes one overlay piece shown for an element: its element id, its kind, the canvas it
 * belongs to, whether a tap hides it and whether it is visible. toJson and the JSON constructor
 * use the same keys, so an object written out can be read back. The type travels as its short
 * string and is mapped back to the enum by parseType.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

public class OverlayComponent {

    /**
     * Each constant carries the short string used for it in JSON; parseType must be kept in step
     * with these strings.
     */
    public enum ComponentType {
        COMPONENT_TYPE_TOOLTIP("tooltip"),
        COMPONENT_TYPE_MASK("mask"),
        COMPONENT_TYPE_BACKCOVER("backcover"),
        COMPONENT_TYPE_PROMOTION("promotion"),
        COMPONENT_TYPE_SCROLL("scroll");
        private String value;
        ComponentType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private long elementId;
    private ComponentType type;
    private int canvasId;
    private boolean hideOnTap;
    private boolean visible = true;

    public OverlayComponent(long elementId, ComponentType type, int canvasId, boolean hideOnTap){
        this.elementId = elementId;
        this.type = type;
        this.canvasId = canvasId;
        this.hideOnTap = hideOnTap;
    }

    /**
     * Visibility is written as "isVisible", which the JSON constructor reads back.
     */
    public JSONObject toJson(){
        JSONObject result = new JSONObject();
        try{
            result.put("elementid", elementId);
            result.put("type", type.getValue());
            result.put("canvasid", canvasId);
            result.put("hideOnTap", hideOnTap);
            result.put("isVisible", visible);
        }catch (JSONException e){
            SdkLog.error("JSONException: "+e.getMessage());
        }
        return result;
    }

    public OverlayComponent(JSONObject json){
        // Missing number and boolean keys read as 0 and false.
        elementId = json.optLong("elementid");
        type = parseType(json.optString("type"));
        canvasId = json.optInt("canvasid");
        hideOnTap = json.optBoolean("hideOnTap");

        // Missing visibility defaults to true, the same as a newly built component.
        visible = json.optBoolean("isVisible", true);
    }

    /**
     * An unknown or missing type string gives null, so such a component has no type.
     */
    private ComponentType parseType(String value){
        switch (value){
            case "tooltip": return ComponentType.COMPONENT_TYPE_TOOLTIP;
            case "mask": return ComponentType.COMPONENT_TYPE_MASK;
            case "backcover": return ComponentType.COMPONENT_TYPE_BACKCOVER;
            case "promotion": return ComponentType.COMPONENT_TYPE_PROMOTION;
            case "scroll": return ComponentType.COMPONENT_TYPE_SCROLL;
            default: return null;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public ComponentType getType() {
        return type;
    }

    public int getCanvasId() {
        return canvasId;
    }

    public boolean isVisible() {
        return visible;
    }
}
