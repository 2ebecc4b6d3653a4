/*
 * Holds the ordered steps of a promotion, built from its "steps" array. It also carries the
 * runtime state used to show the current step against a host view: the step index, the scroll
 * containers, an offset and flags derived from the host. setStepIndex chooses the step that
 * getCurrentStep, setStepData and setHost act on. setHost reads that step's capture data, so the
 * index must already be valid when it is called. The visibility checks compare screen y positions
 * of the target, the promotion and the scroll containers. applyStepEdit replaces or inserts edited
 * copies of the current step. Two JSON shapes are produced: getJson emits the steps as an array,
 * and toJson emits them as an object keyed by index.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.v4.widget.NestedScrollView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionFlow extends WMPromotionObject {

    /**
     * Steps in display order. Entries whose JSON failed to parse are absent, so indices here can
     * differ from those in the source array.
     */
    private List<PromotionStep> steps;
    private ViewHighlight host;
    private ViewGroup scrollParent;
    private ViewGroup scrollView;
    /**
     * Index into steps, not bounds-checked. Every getter built on getCurrentStep throws if it is
     * out of range.
     */
    private int stepIndex;
    private int offset;
    /**
     * setHost fills this with whether the host view sits inside a navigation view or navigation
     * menu; setTargetVisible can overwrite it later.
     */
    private boolean targetVisible;
    /**
     * True when the host has a ScrollView or NestedScrollView ancestor, or is itself a WebView;
     * computed once in setHost.
     */
    private boolean scrollable;
    private boolean hasScrollFlag;
    private int stepTotal;
    /**
     * Resolved lazily by name on first use. When the class cannot be loaded, TextView.class is
     * cached instead, and the ancestor search uses that type.
     */
    private Class navigationViewClass;
    private Class navigationMenuViewClass;

    /**
     * Every step receives this promotion's id and the format version. A step that throws
     * JSONException is logged and skipped.
     */
    public PromotionFlow(JSONObject jsonPromo, int version) {
        super(jsonPromo);
        steps = new ArrayList<>();
        JSONArray stepsJson = jsonPromo.optJSONArray("steps");
        if (stepsJson != null && stepsJson.length() != 0) {
            for (int i = 0; i < stepsJson.length(); i++) {
                try {
                    PromotionStep step = new PromotionStep(stepsJson.getJSONObject(i), version, this.getPromotionId());
                    steps.add(step);
                } catch (JSONException e) {
                    SdkLog.error("Can't add step object from JSON - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Starts from the base promotion JSON, writes the steps as an array in list order and stamps
     * version 1. The "style" key is set to an empty string only when there is at least one step,
     * because the put sits inside the loop.
     */
    private JSONObject buildStepsJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = super.toJson();
            if (steps != null) {
                JSONArray stepsArrayJson = new JSONArray();
                for (int i = 0; i < steps.size(); i++) {
                    jsonObject.put("style", "");
                    stepsArrayJson.put(steps.get(i).toJson());
                }
                jsonObject.put("steps", stepsArrayJson);
                jsonObject.put("version", 1);
            }
        } catch (Exception e) {
            SdkLog.error("JSONException: " + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Any exception, for example from a null host or a failed class lookup path, is swallowed and
     * reported as false.
     */
    private boolean isNavigationTarget() {
        boolean result = false;
        try {
            Class navigationClass = getNavigationViewClass();
            Class navigationMenuClass = getNavigationMenuViewClass();
            if (ViewUtils.findParentOfType(getHost().getView(), new Class[]{navigationMenuClass, navigationClass}) != null) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private boolean isScrollTarget() {
        boolean result = false;
        View hostView = getHost().getView();
        if (ViewUtils.findParentOfType(hostView, new Class[]{ScrollView.class, NestedScrollView.class}) != null || hostView instanceof WebView) {
            result = true;
        }
        return result;
    }

    /**
     * Returns {0, 0} when no scroll view has been set.
     */
    private int[] getScrollViewLocation() {
        int[] location = new int[2];
        if (getScrollView() != null) {
            getScrollView().getLocationOnScreen(location);
            SdkLog.error("Current location of scroll view on screen: x: " +location[0]+ " y: " + location[1]);
        }
        return location;
    }

    private Class getNavigationViewClass() {
        if (navigationViewClass == null) {
            try {
                navigationViewClass = Class.forName("android.support.design.widget.NavigationView");
            } catch (Exception e) {
                SdkLog.error("Couldn't find AppBarLayout class. error: %s", e.getMessage());
                navigationViewClass = TextView.class;
            }
        }
        return navigationViewClass;
    }

    private Class getNavigationMenuViewClass() {
        if (navigationMenuViewClass == null) {
            try {
                navigationMenuViewClass = Class.forName("android.support.design.internal.NavigationMenuView");
            } catch (Exception e) {
                SdkLog.error("Couldn't find AppBarLayout class. error: %s", e.getMessage());
                navigationMenuViewClass = TextView.class;
            }
        }
        return navigationMenuViewClass;
    }

    /**
     * Builds an edited copy of the step at stepIndex, not of the step at insertPosition, and
     * stores it according to op. Op 1 replaces the step at insertPosition; op 2 inserts there,
     * clamping a negative position to 0; op 3 inserts there, or appends when the position is past
     * the end. Any other op changes nothing. The return value is insertPosition, decremented by
     * one after op 3. If an exception occurs, such as an out-of-range index, it is logged, the
     * list is left as it was and the position is returned unchanged.
     */
    public int applyStepEdit(WalkthroughElement captureData, int insertPosition, int op) {
        try {
            PromotionStep step = steps.get(stepIndex);
            PromotionStep editedStep = new PromotionStep(step, captureData);
            // setEditState keeps an existing 2 or 3, so a copy of an already added step stays
            // marked as added even when op is 1.
            editedStep.setEditState(op);
            // 1 replaces the step, 2 and 3 insert a new one
            switch (op) {
                case 1: {
                    steps.set(insertPosition, editedStep);
                    Toast toast = Toast.makeText(ConfigManager.getInstance().getContext(), "Step Modified", Toast.LENGTH_SHORT);
                    // Centres the toast and lifts it by a sixth of the screen height. On a 1920 px
                    // tall screen that is 320 px above centre.
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -ViewUtils.getScreenSize().y / 6);
                    toast.show();
                    break;
                }
                case 2: {
                    if (insertPosition < 0) {
                        insertPosition = 0;
                    }
                    steps.add(insertPosition, editedStep);
                    Toast toast = Toast.makeText(ConfigManager.getInstance().getContext(), "Step Added", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -ViewUtils.getScreenSize().y / 6);
                    toast.show();
                    break;
                }
                case 3: {
                    // Appending when the position is past the end avoids the exception that
                    // List.add would throw. For example, position 5 with 3 steps appends at index
                    // 3 and returns 4.
                    if (insertPosition > steps.size()) {
                        steps.add(editedStep);
                    } else {
                        steps.add(insertPosition, editedStep);
                    }
                    // With 4 steps and position 2, the copy goes in at index 2 and the method
                    // returns 1.
                    insertPosition--;
                    Toast toast = Toast.makeText(ConfigManager.getInstance().getContext(), "Step Added", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -ViewUtils.getScreenSize().y / 6);
                    toast.show();
                    break;
                }
            }
        } catch (Exception e) {
            String error = e.getLocalizedMessage();
            SdkLog.error(error);
        }
        return insertPosition;
    }

    public PromotionStep getStep(int stepIndex) {
        return steps.get(stepIndex);
    }

    /**
     * steps is assigned in the constructor, so in practice this returns buildStepsJson's array
     * form. That call fetches super.toJson again, which makes the first fetch here irrelevant.
     */
    public JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = super.toJson();
            if (steps != null) {
                jsonObject = buildStepsJson();
            }
        } catch (Exception e) {
            SdkLog.error("JSONException: " + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Writes into the payload of the current step's element. The current step must have an
     * element, since getElement can return null.
     */
    public void setStepData(CaptureTarget data) {
        getCurrentStep().getElement().setData(data);
    }

    /**
     * The target's flags are taken once its host is known.
     */
    public void setHost(ViewHighlight host) {
        this.host = host;
        if (host != null) {
            targetVisible = isNavigationTarget();
            scrollable = isScrollTarget();
            // These read the current step's capture data, so stepIndex must already point at a
            // step with an element before the host is set.
            stepTotal = getCurrentStep().getElement().getData().getStepTotal();
            hasScrollFlag = getCurrentStep().getElement().getData().hasScroll();
        }
    }

    public void setScrollParent(ViewGroup scrollParent) {
        this.scrollParent = scrollParent;
    }

    public void setTargetVisible(boolean targetVisible) {
        this.targetVisible = targetVisible;
    }

    /**
     * Index 1 of each array is the y coordinate. The target counts as visible only if maxYpos lies
     * below the target's top, and either minYpos is at or above the target top or minYpos minus
     * the node's y is below it. When a scroll view is set, the target top must also lie above that
     * view's bottom edge. For example, a scroll view at y=200 with height 800 makes any target top
     * of 1000 or more not visible.
     */
    public boolean isTargetVisibleInScroll(int[] targetTop, int minYpos, int[] nodeLoc, int maxYpos) {
        boolean isVisible = true;
        boolean isStartFromTop = (maxYpos > targetTop[1]);
        boolean isPromoAfterTarget = ((minYpos - targetTop[1]) <= 0) || (minYpos - nodeLoc[1] < targetTop[1]);
        if ((isPromoAfterTarget) && isStartFromTop) {
            ViewGroup scrollView = getScrollView();
            if (scrollView != null) {
                int[] scrollLocation = getScrollViewLocation();
                int scrollViewHeight = scrollView.getHeight();
                if (targetTop[1] >= scrollLocation[1] + scrollViewHeight) {
                    isVisible = false;
                }
            }
        } else {
            isVisible = false;
        }
        SdkLog.error("TargetView: is targetView visible: " + isVisible);
        return isVisible;
    }

    /**
     * Requires a scroll parent, because its height is read. Example: promotion y 100, target y
     * 300, parent height 500 and maxYpos 900 give 100-300 ≤ 0, 900 > 300 and 100+500 > 300, so the
     * result is visible.
     */
    public boolean isTargetVisibleOnScreen(int[] targetTop, int[] promotionTop, int[] nodeLoc, int maxYpos) {
        boolean isVisible;
        boolean isPromoAfterTarget = ((promotionTop[1] - targetTop[1]) <= 0);
        boolean isDynamicAndNodeBelowTarget = ((promotionTop[1] - nodeLoc[1]) < targetTop[1]);
        boolean isStartFromTop, isStartFromBottom;
        isStartFromTop = (maxYpos > targetTop[1]);
        isStartFromBottom = (promotionTop[1] + getScrollParent().getHeight() > targetTop[1]);
        isVisible = (isPromoAfterTarget || isDynamicAndNodeBelowTarget) && isStartFromTop && isStartFromBottom;
        SdkLog.debug("TargetView: is targetView visible: " + isVisible);
        return isVisible;
    }

    public void setStepIndex(int currentStepIndex) {
        stepIndex = currentStepIndex;
    }

    public void setScrollView(ViewGroup scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Reports the current element's hybrid flag. Any exception, such as a missing step or element,
     * gives false.
     */
    public boolean isCurrentStepTooltip() {
        try {
            return getCurrentStep().getElement().isHybrid();
        } catch (Exception e) {
            return false;
        }
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Screen coordinates of the host view, x in index 0 and y in index 1; a host must be set.
     */
    public int[] getTargetLocation() {
        int[] targetTop = new int[2];
        getHost().getView().getLocationOnScreen(targetTop);
        return targetTop;
    }

    public PromotionStep getCurrentStep() {
        return steps.get(stepIndex);
    }

    public int[] getTargetSize() {
        View view = getHost().getView();
        int[] sizeStart = new int[2];
        sizeStart[0] = view.getWidth();
        sizeStart[1] = view.getHeight();
        SdkLog.debug("Current target view size: width" + sizeStart[0] + " height: " + sizeStart[1]);
        return sizeStart;
    }

    /**
     * Stays {0, 0} when no scroll parent has been set.
     */
    public int[] getScrollLocation(){
        int[] nodeLoc = new int[2];
        if(getScrollParent() != null)
            getScrollParent().getLocationOnScreen(nodeLoc);
        return nodeLoc;
    }

    /**
     * A step counts as edited whenever its editState is not 0, which is true of every copy made by
     * applyStepEdit with op 1, 2 or 3.
     */
    public int countEditedSteps() {
        int editedCount = 0;
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).isEdited()) {
                    SdkLog.debug("step " + i + " was edited");
                    editedCount++;
                }
            }
        }
        return editedCount;
    }

    /**
     * Only the edit markers and capture data are reset. Inserted or replaced steps remain in the
     * list.
     */
    public void clearEdits() {
        if (steps != null) {
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).isEdited()) {
                    steps.get(i).clearEdit();
                    SdkLog.debug("step " + i + " clear edit");
                }
            }
        }
    }

    public List<PromotionStep> getSteps() {
        return steps;
    }

    public int getStepCount() {
        return steps.size();
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public ViewHighlight getHost() {
        return host;
    }

    public CaptureTarget getCurrentData() {
        return getCurrentStep().getElement().getData();
    }

    public boolean isTargetVisible() {
        return targetVisible;
    }

    public ViewGroup getScrollParent() {
        return scrollParent;
    }

    public int getOffset() {
        return offset;
    }

    public ViewGroup getScrollView() {
        return scrollView;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public boolean hasScroll() {
        return hasScrollFlag;
    }

    public int getStepTotal() {
        return stepTotal;
    }

    /**
     * Each step is wrapped twice under its index, giving a shape like
     * {"steps":{"0":{"0":{...step...}}}}. This differs from the array shape that getJson returns.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = super.toJson();
            if (steps != null) {
                JSONObject stepsObjectJson = new JSONObject();
                for (int i = 0; i < steps.size(); i++) {
                    JSONObject stepJson = new JSONObject();
                    stepJson.put(String.valueOf(i), steps.get(i).toJson());
                    stepsObjectJson.put(String.valueOf(i), stepJson);
                }
                jsonObject.put("steps", stepsObjectJson);
            }
        } catch (JSONException e) {
            SdkLog.error("JSONException: " + e.getMessage());
        }
        return jsonObject;
    }
}
