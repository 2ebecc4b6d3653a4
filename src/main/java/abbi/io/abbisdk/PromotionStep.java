/*
 * Models one step of a promotion. A step holds the target elements keyed by id, a list of overlay
 * components, and a canvas map of widget groups keyed by canvas id; each component points at a
 * canvas through its canvas id. Steps built from JSON with format version 1 or higher read
 * components and canvas directly. Older versions have both built from a flat widgets list plus a
 * style object. The edit-copy constructor reuses another step's components and canvas and replaces
 * its element with freshly captured data. Component types and visibility decide which canvas
 * supplies the promotion or mask style, and toJson writes the whole step back, including any
 * capture data.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionStep extends WMPromotionObject {
    private boolean hasTooltip;
    private boolean hasScroll = false;
    private String filterView;
    /**
     * Selects which entry of elements getElement returns. The edit-copy constructor leaves it at
     * 0, matching the single 0L key it stores.
     */
    private long elementId;
    private HashMap<Long, StepElement> elements;
    private WalkthroughElement captureData;
    /**
     * Canvas id to widget group. Components refer to entries here by id, so ids used in components
     * must exist as keys.
     */
    private HashMap<Integer, WidgetGroup> canvas;
    private List<OverlayComponent> components;
    private String viewId;
    private String groupId;
    private String validation;
    private boolean highlight;
    /**
     * 0 means unedited. PromotionFlow.applyStepEdit sets 1 for a replaced step and 2 or 3 for an
     * added one.
     */
    private int editState;
    private String backcoverCta;

    /**
     * Makes an edited copy for PromotionFlow.applyStepEdit. Canvas and components are the same
     * objects as the original's, while the element is a new StepElement carrying the capture
     * position and a new CaptureTarget built from captureData. filterView is taken from the
     * session's current view rather than from the original step.
     */
    public PromotionStep(PromotionStep promotionStep, WalkthroughElement captureData) {
        super();
        this.mCls = promotionStep.getCls();
        this.mTrigger = promotionStep.getTrigger();
        this.filterView = SessionTracker.getInstance().getCurrentView();
        this.viewId = promotionStep.getViewId();
        this.canvas = promotionStep.getCanvas();
        this.components = promotionStep.getComponents();
        this.groupId = promotionStep.getGroupId();
        this.validation = promotionStep.getValidation();
        this.mCap = promotionStep.getCap();
        this.hasTooltip = promotionStep.hasTooltip();
        this.highlight = promotionStep.isHighlight();
        this.captureData = captureData;
        this.editState = promotionStep.getEditState();
        StepElement replacementStepElement = new StepElement(promotionStep.getElement());
        replacementStepElement.setCapturePosition(captureData.getPosition());
        replacementStepElement.setData(new CaptureTarget(captureData.getTarget()));
        this.elements = new HashMap<>();
        this.elements.put(0L, replacementStepElement);
    }

    public PromotionStep(JSONObject jsonStep, int version, long promotionId) {
        super(jsonStep);
        elements = new HashMap<>();
        JSONObject elementsJson = jsonStep.optJSONObject("elements");
        if (elementsJson != null && elementsJson.length() != 0) {
            Iterator<String> itr = elementsJson.keys();
            while (itr.hasNext()) {
                String key = itr.next();

                try {
                    Long keyLong = Long.valueOf(key);
                    elements.put(keyLong, new StepElement(elementsJson.getJSONObject(key), keyLong));
                } catch (JSONException e) {
                    SdkLog.error("Can't add element object from JSON - " + e.getMessage());
                }
            }
        }
        // optLong gives 0 when elementid is absent, which then only finds an element stored under
        // key 0.
        this.elementId = jsonStep.optLong("elementid");
        this.filterView = jsonStep.optString("filter_view");
        this.viewId = jsonStep.optString("view_id");
        this.groupId = jsonStep.optString("group_id");
        this.validation = jsonStep.optString("validation");
        this.highlight = jsonStep.optBoolean("is_highlight", false);

        // 0 leaves whatever id the superclass read from the step JSON.
        if (promotionId != 0) {
            this.mPromotionId = promotionId;
        }

        // Version 1 and up carry components and canvas in the JSON; older data is converted by
        // parseWidgets.
        if (version >= 1) {
            parseComponents(jsonStep);
            parseCanvas(jsonStep);
        } else {
            parseWidgets(jsonStep);
        }
    }

    /**
     * A tooltip component sets hasTooltip. A scroll component sets hasScroll and starts hidden; it
     * becomes visible only when setComponentsScroll(true) runs. Components that fail to parse are
     * logged and left out.
     */
    private void parseComponents(JSONObject wholeStep) {
        components = new ArrayList<>();

        JSONObject componentsJson = wholeStep.optJSONObject("components");
        if (componentsJson != null && componentsJson.length() != 0) {
            Iterator<String> keys = componentsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    OverlayComponent component = new OverlayComponent(componentsJson.getJSONObject(key));
                    if (component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                        hasTooltip = true;
                    } else if (component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_SCROLL) {
                        hasScroll = true;
                        component.setVisible(false);
                    }
                    components.add(component);
                } catch (JSONException e) {
                    SdkLog.error("Can't add component object from JSON - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Keys are sorted with ViewUtils.keyComparator, parsed as integers and used both as the
     * group's id and as its map key.
     */
    private void parseCanvas(JSONObject wholeStep) {
        canvas = new HashMap<>();

        JSONObject canvasJson = wholeStep.optJSONObject("canvas");
        if (canvasJson != null && canvasJson.length() != 0) {

            ArrayList<String> canvasKeys = new ArrayList<>();
            Iterator<String> keys = canvasJson.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null) {
                    canvasKeys.add(key);
                }
            }

            Collections.sort(canvasKeys, ViewUtils.keyComparator());

            for (String key : canvasKeys) {
                try {
                    WidgetGroup group = new WidgetGroup(canvasJson.getJSONObject(key), getPromotionId(), Integer.parseInt(key));
                    canvas.put(Integer.valueOf(key), group);
                } catch (JSONException e) {
                    SdkLog.error("Can't add canvas object from JSON - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Converts the legacy format into one or two canvases. When the style shows a backcover,
     * canvas 0 gets a backcover group with empty style, or, if the first sorted widget has type
     * "mask", a mask group using that widget's style and tied to elementId. The promotion then
     * sits on canvas 1; otherwise it sits on canvas 0. For example, backcover shown with a first
     * widget of type "mask" gives a mask on 0 and the promotion on 1. If anything throws, the
     * exception is logged and whatever was already added to the lists stays.
     */
    private void parseWidgets(JSONObject wholeStep) {
        try {
            components = new ArrayList<>();
            canvas = new HashMap<>();

            JSONObject styleJson = wholeStep.optJSONObject("style");
            List<Widget> wList = new ArrayList<>();

            JSONObject widgetsJson = wholeStep.optJSONObject("widgets");
            if (widgetsJson != null && widgetsJson.length() != 0) {

                ArrayList<String> widgetsKeys = new ArrayList<>();
                Iterator<String> keys = widgetsJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null) {
                        widgetsKeys.add(key);
                    }
                }

                Collections.sort(widgetsKeys, ViewUtils.keyComparator());

                for (String key : widgetsKeys) {
                    try {
                        Widget widget = new Widget(widgetsJson.getJSONObject(key), getPromotionId());
                        wList.add(widget);
                    } catch (Exception e) {
                        SdkLog.error("Can't add widget object from JSON - " + e.getMessage());
                    }
                }
            }
            Widget first = wList.isEmpty() ? null : wList.get(0);

            ViewStyle viewStyle = ViewStyleParser.parseStyle(styleJson);

            long compElementId = 0;
            OverlayComponent.ComponentType compType = null;
            WidgetGroup group = null;
            if (viewStyle.isBackCoverShown()) {
                JSONObject groupStyleJson;
                // No widgets, or a first widget of any other type, yields a plain backcover.
                if (first == null || !first.getType().equals("mask")) {
                    compType = OverlayComponent.ComponentType.COMPONENT_TYPE_BACKCOVER;
                    groupStyleJson = new JSONObject();
                } else {
                    compElementId = elementId;
                    compType = OverlayComponent.ComponentType.COMPONENT_TYPE_MASK;
                    groupStyleJson = first.getStyle();
                }
                group = new WidgetGroup(groupStyleJson, null, 0);
                components.add(new OverlayComponent(compElementId, compType, 0, false));
                canvas.put(0, group);
            }
            // The promotion canvas follows the backcover or mask canvas when there is one
            int promotionCanvasId = group == null ? 0 : 1;
            OverlayComponent promotionComponent = new OverlayComponent(elementId, OverlayComponent.ComponentType.COMPONENT_TYPE_PROMOTION, promotionCanvasId, false);
            group = new WidgetGroup(styleJson, wList, 0);
            components.add(promotionComponent);
            canvas.put(promotionCanvasId, group);
            this.backcoverCta = wholeStep.optString("backcover_cta");
        } catch (Exception e) {
            SdkLog.error("Parse to new model failed with exception: " + e.getMessage());
        }
    }

    /**
     * Once a step is marked 2 or 3 it keeps that mark here; only clearEdit resets it to 0.
     */
    public void setEditState(int state) {
        // Added steps keep their edit state
        if (editState != 2 && editState != 3) {
            editState = state;
        }
    }

    /**
     * true shows only the scroll components and hides all others; false does the reverse. For
     * example, with scroll true each component starts at invisible, and a SCROLL one is flipped to
     * visible.
     */
    public void setComponentsScroll(boolean scroll) {
        for (OverlayComponent component : components) {
            boolean isVisible = (!scroll);
            if (component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_SCROLL)
                isVisible = !isVisible;
            component.setVisible(isVisible);
        }
    }

    public boolean isEdited() {
        return editState != 0;
    }

    public void clearEdit() {
        captureData = null;
        this.editState = 0;
    }

    public void setHasScroll(boolean hasScroll) {
        this.hasScroll = hasScroll;
    }

    /**
     * Widgets of the canvas used by the first promotion component in list order; null when there
     * is no such component.
     */
    public List<Widget> getWidgets() {
        for (OverlayComponent component : components) {
            if (component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_PROMOTION) {
                return canvas.get(component.getCanvasId()).getWidgets();
            }
        }
        return null;
    }

    /**
     * Takes the first visible promotion, tooltip or scroll component in list order and returns its
     * canvas style. Together with setComponentsScroll, this lets the scroll overlay replace the
     * promotion. Returns null when none of them is visible.
     */
    public JSONObject getPromotionJson() {
        int bcId = -1;
        for (OverlayComponent component : components) {
            if (component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_PROMOTION
                    || component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_TOOLTIP
                    || component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_SCROLL) {
                if (component.isVisible()) {
                    bcId = component.getCanvasId();
                    break;
                }
            }
        }
        if (bcId != -1) {
            return canvas.get(bcId).getStyle();
        }
        return null;
    }

    /**
     * Returns the style of the first visible mask's canvas, or null when no mask component is
     * visible.
     */
    public JSONObject getMaskJson() {
        int bcId = -1;
        for (OverlayComponent component : components) {
            if (component.getType() == OverlayComponent.ComponentType.COMPONENT_TYPE_MASK) {
                if (component.isVisible()) {
                    bcId = component.getCanvasId();
                    break;
                }
            }
        }
        if (bcId != -1) {
            return canvas.get(bcId).getStyle();
        }
        return null;
    }

    /**
     * Returns null when the map is empty or has no entry for elementId.
     */
    public StepElement getElement() {
        if (!elements.isEmpty()) {
            return elements.get(elementId);
        }
        return null;
    }

    public long getElementId() {
        return elementId;
    }

    public String getFilterView() {
        return filterView;
    }

    public String getViewId() {
        return viewId;
    }

    public HashMap<Integer, WidgetGroup> getCanvas() {
        return canvas;
    }

    public List<OverlayComponent> getComponents() {
        return components;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getValidation() {
        return validation;
    }

    public boolean hasTooltip() {
        return hasTooltip;
    }

    public boolean hasScroll() {
        return hasScroll;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public int getEditState() {
        return editState;
    }

    public String getBackcoverCta() {
        return backcoverCta;
    }

    /**
     * promotion_id is written as 0 and stepType as 1 only for tooltip steps. Only the current
     * element is written, keyed by its own id. Components are keyed by list position, and
     * capture_data appears only on edited copies until clearEdit runs.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = super.toJson();

            // view_id is sent as a number, so the stored string must hold an integer.
            jsonObject.put("view_id", Integer.valueOf(this.viewId));
            if (this.elements.get(this.elementId) != null) {
                jsonObject.put("elementid", this.elements.get(this.elementId).getElementId());
            }
            jsonObject.put("type", 0);
            jsonObject.put("showEdit", false);
            if (canvas != null && canvas.entrySet().iterator().hasNext()) {
                WidgetGroup sizeGroup = null;
                // Width and height come from the last canvas entry in map iteration order whose
                // style has both values non-empty.
                for (Map.Entry<Integer, WidgetGroup> entry : canvas.entrySet()) {
                    if (entry.getValue().getStyle() != null && !TextUtils.isEmpty(entry.getValue().getStyle().optString("width")) && !TextUtils.isEmpty(entry.getValue().getStyle().optString("height"))) {
                        sizeGroup = entry.getValue();
                    }
                }
                if (sizeGroup != null) {
                    jsonObject.put("width", sizeGroup.getStyle().optString("width"));
                    jsonObject.put("height", sizeGroup.getStyle().optString("height"));
                }
            }
            jsonObject.put("promotion_id", 0);
            jsonObject.put("stepType", hasTooltip() ? 1 : 0);
            jsonObject.put("is_highlight",  highlight);


            if (filterView != null) {
                jsonObject.put("filter_view", filterView);
            }

            if (elements != null && elements.get(elementId) != null) {
                JSONObject elementJson = new JSONObject();
                elementJson.put(String.valueOf(elements.get(elementId).getElementId()), elements.get(elementId).toJson());
                jsonObject.put("elements", elementJson);
            }

            if (components != null) {
                JSONObject componentJson = new JSONObject();
                for (int i = 0; i < components.size(); i++) {
                    componentJson.put(String.valueOf(i), components.get(i).toJson());
                }
                jsonObject.put("components", componentJson);
            }

            if (canvas != null) {
                JSONObject canvasJson = new JSONObject();
                for (Map.Entry<Integer, WidgetGroup> entry : canvas.entrySet()) {
                    WidgetGroup group = entry.getValue();
                    canvasJson.put(String.valueOf(entry.getKey()), group.toJson());
                }

                jsonObject.put("canvas", canvasJson);
            }

            if (captureData != null) {
                jsonObject.put("capture_data", captureData.toArtifactJson());
            }
        } catch (JSONException e) {
            SdkLog.error("JSONException: " + e.getMessage());
        }
        return jsonObject;
    }
}
