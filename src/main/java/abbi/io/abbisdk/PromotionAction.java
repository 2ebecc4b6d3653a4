package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * One entry of a campaign's "actions": its group ("post_action"), type ("SAFE_START",
 * "CLIENT_CALLBACK") and value (a link).
 */
public class PromotionAction {
    private final JSONObject json;

    public PromotionAction(JSONObject json) {
        this.json = json;
    }

    public String getGroup() {
        return json.optString("group");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getValue() {
        return json.optString("value");
    }

    public JSONObject toJson() {
        return json;
    }
}
