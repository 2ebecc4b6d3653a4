/*
 * Parses a JSON description of a screen element into a frame, a scroll-parent frame, a label and
 * type, an Android visibility constant and a description string, and writes the key and
 * description back out as JSON. The constructor does all the parsing. It calls parseRect for both
 * frame strings, shifting each by the same scroll location, and calls mergeJson to overlay the
 * default options onto the element description. setDefaultOptions runs the merge again on the
 * already merged description, so the newest options win. If any parsing step throws, the exception
 * is logged and every field not yet assigned keeps its Java default.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import java.util.Iterator;

import org.json.JSONObject;

public class ElementInfo {

    private RectF frame;
    private RectF scrollParentFrame;

    private String label;
    private int visibleState;
    private String type;
    private String description;
    @Nullable
    private String key;
    /**
     * These keys are written over the description by mergeJson. A key that elemDesc also contains
     * takes the value given here, not the one from elemDesc.
     */
    private String defaultOptions = "{\"IsIgnoreId\":true,\"IsIdentifyByText\":false,\"IsIgnoreText\":false,\"StepSensitivity\":1,\"IgnorePosition\":1}";

    /**
     * scrollLoc is added to the x and y of both frames; a null array counts as {0, 0}. Missing
     * keys come back from optString as empty strings, which parseRect turns into a null frame.
     */
    public ElementInfo(String rawJson, int[] scrollLoc){
        try {
            JSONObject infoObject = new JSONObject(rawJson);
            // optString yields an empty string, not null, when elemKey is absent. toJson then
            // leaves the key out, but toKeyDescJson still writes it.
            this.key = infoObject.optString("elemKey");

            this.frame = parseRect(infoObject.optString("elemFrame"), scrollLoc);
            this.scrollParentFrame = parseRect(infoObject.optString("scrollParentRect"), scrollLoc);

            String description = infoObject.optString("elemDesc");
            // mergeJson returns null for an empty elemDesc, so an element without a description
            // keeps a null description.
            this.description = mergeJson(description, defaultOptions);

            JSONObject properties = infoObject.optJSONObject("elemProps");
            if (properties != null) {
                this.label = properties.optString("label");
                this.type = properties.optString("type");
            }

            int finalVisibility;
            // optInt yields 0 when the key is missing, so an absent visibleState maps to
            // View.INVISIBLE.
            int jsonVisibilityState = infoObject.optInt("visibleState");
            // Maps the wire codes -1, 0 and 1 to GONE, INVISIBLE and VISIBLE. In the default
            // branch the field still holds its initial 0, which is the value of View.VISIBLE, so
            // an unknown code ends up VISIBLE.
            switch (jsonVisibilityState) {
                case -1:
                    finalVisibility = View.GONE;
                    break;
                case 0:
                    finalVisibility = View.INVISIBLE;
                    break;
                case 1:
                    finalVisibility = View.VISIBLE;
                    break;
                default:
                    // keep the current state
                    finalVisibility = visibleState;
            }
            visibleState = finalVisibility;
        } catch (Exception e) {
            SdkLog.debug(e.toString());
        }
    }

    /**
     * Reads four numbers x, y, width and height from a braced, comma-separated string and returns
     * a RectF in converted units. For example, "{{10,20},{30,40}}" becomes "10 20 30 40" after the
     * braces are stripped and the commas replaced. Each number is truncated to an int, then passed
     * through ViewUtils.convertDimension. Returns null for a null or empty string, and for any
     * failure such as fewer than four tokens.
     */
    public static RectF parseRect(String rectStr, int[] scrollPosition) {
        RectF rect = null;
        try {
            if (rectStr != null && !rectStr.isEmpty()) {
                if (scrollPosition == null) {
                    scrollPosition = new int[] {0, 0};
                }
                //Parse coordinates
                rectStr = rectStr.replace("{", "");
                rectStr = rectStr.replace("}", "");
                // Commas become single spaces and the split is on one space, so input like "10,
                // 20" gives an empty token, parseFloat throws, and the method returns null.
                rectStr = rectStr.replace(",", " ");
                rectStr = rectStr.replace("\"", "");

                String splitStr[] = rectStr.split(" ");
                int x = (int) Float.parseFloat(splitStr[0]);
                int y = (int) Float.parseFloat(splitStr[1]);
                int w = (int) Float.parseFloat(splitStr[2]);
                int h = (int) Float.parseFloat(splitStr[3]);

                //Convert the sizes and apply the scroll offset
                x = ViewUtils.convertDimension(x) + scrollPosition[0];
                y = ViewUtils.convertDimension(y) + scrollPosition[1];
                w = ViewUtils.convertDimension(w);
                h = ViewUtils.convertDimension(h);

                rect = new RectF(x, y, x + w, y + h);

            }
        } catch (Exception ignored) {}
        return rect;
    }

    /**
     * Copies every key of the defaults into the parsed description, overwriting keys that exist in
     * both. Returns null when the input is empty, and also when either string is not a valid JSON
     * object, because the exception is caught and result is still null.
     */
    @Nullable
    private static String mergeJson (String jsonStr, String jsonDefaultStr) {
        String result = null;
        if (TextUtils.isEmpty(jsonStr)) return null;
        try {
            JSONObject jsonOrigin = new JSONObject(jsonStr);
            JSONObject jsonDefault = new JSONObject(jsonDefaultStr);
            Iterator<String> keys = jsonDefault.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                jsonOrigin.put(key, jsonDefault.get(key));
            }
            result = jsonOrigin.toString();
        } catch (Exception e) {
            SdkLog.debug(e.toString());
        }
        return result;
    }

    @Nullable
    public String getKey() {
        return key;
    }

    public void setFrame(RectF frame) {
        this.frame = frame;
    }

    /**
     * Re-merges the stored description with the new options. A null description stays null because
     * mergeJson returns early on empty input.
     */
    public void setDefaultOptions(String options) {
        defaultOptions = options;
        description = mergeJson(description, defaultOptions);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Both values are put even when absent; org.json drops a key whose value is null, so a null
     * description produces no elemDesc entry.
     */
    public JSONObject toKeyDescJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("elemDesc", description);
            json.put("elemKey", key);
        } catch (Exception e) {
            SdkLog.debug(e.toString());
            json = null;
        }
        return json;
    }

    public String getLabel() {
        return label;
    }

    public RectF getFrame() {
        return frame;
    }

    public String getType() {
        return type;
    }

    /**
     * Decided by the type field from elemProps, which is null when elemProps was missing.
     */
    public boolean isInput() {
        return (type != null) && type.equals("input");
    }

    public int getVisibleState() {
        return visibleState;
    }

    /**
     * Unlike toKeyDescJson, empty strings are skipped here as well as nulls, so an element with no
     * key serializes without elemKey.
     */
    public JSONObject toJson(){
        JSONObject json = null;
        try {
            json = new JSONObject();
            if(!TextUtils.isEmpty(key))
            json.put("elemKey", key);
            if(!TextUtils.isEmpty(description))
            json.put("elemDesc", description);
        } catch (Exception e) {
            SdkLog.debug(e.toString());
            json = null;
        }
        return json;
    }
}
