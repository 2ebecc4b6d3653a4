package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One element of a campaign canvas: an image, rectangle, button, text, web page or group, with its
 * style, its content and the call to action it reports when tapped.
 */
public class Widget {

    private final JSONObject json;
    private final long promotionId;
    private final List<Widget> children = new ArrayList<>();

    public Widget(JSONObject json, long promotionId) {
        this.json = json;
        this.promotionId = promotionId;
        Object nested = json.opt("children");
        if (nested instanceof JSONArray) {
            JSONArray array = (JSONArray) nested;
            for (int i = 0; i < array.length(); i++) {
                JSONObject child = array.optJSONObject(i);
                if (child != null) {
                    children.add(new Widget(child, promotionId));
                }
            }
        } else if (nested instanceof JSONObject) {
            JSONObject object = (JSONObject) nested;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            Collections.sort(keys, ViewUtils.keyComparator());
            for (String key : keys) {
                JSONObject child = object.optJSONObject(key);
                if (child != null) {
                    children.add(new Widget(child, promotionId));
                }
            }
        }
    }

    /**
     * "img", "rect", "btn", "text", "group", "url" or "mask".
     */
    public String getType() {
        return json.optString("type");
    }

    /**
     * The widget's role in its canvas, such as "text" for a tooltip's text.
     */
    public String getKey() {
        return json.optString("key");
    }

    public JSONObject getStyle() {
        JSONObject style = json.optJSONObject("style");
        return style != null ? style : new JSONObject();
    }

    public String getText() {
        return json.optString("text");
    }

    /**
     * The rich text of a text or button widget; empty when it has only plain text.
     */
    public String getHtml() {
        return json.optString("html");
    }

    public String getImageUrl() {
        return json.optString("image_url", json.optString("src"));
    }

    public String getCta() {
        return json.optString("cta");
    }

    public long getCtaId() {
        return json.optLong("cta_id");
    }

    /**
     * The id reported with the widget's own action (the survey's "ok").
     */
    public long getAction() {
        return getCtaId();
    }

    public long getPromotionId() {
        return promotionId;
    }

    public List<Widget> getChildren() {
        return children;
    }

    /**
     * The address of a "url" widget, or the text value of a keyed widget.
     */
    public String getValue() {
        return json.optString("value");
    }

    /**
     * A survey is done when its page reaches a URL matching this expression.
     */
    public String getDismissUrlRegex() {
        return json.optString("dismiss_url_regex", null);
    }

    public JSONObject toJson() {
        return json;
    }
}
