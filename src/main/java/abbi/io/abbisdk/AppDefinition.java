package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * The app definition the server answers to GET apps: the switch that keeps the SDK on, the
 * settings, the context ("__ctx__") and the campaign list ("*").
 */
public class AppDefinition {
    private final JSONObject json;
    private boolean editWarningShown;

    public AppDefinition(JSONObject json) {
        if (json == null) {
            throw new IllegalArgumentException("no app definition");
        }
        this.json = json;
    }

    /**
     * The server switches the SDK off with "enabled": false.
     */
    public boolean isEnabled() {
        return json.optBoolean("enabled", true);
    }

    public JSONObject getJson() {
        return json;
    }

    public String getAppId() {
        return ActivityState.getInstance().getAppId();
    }

    public String getApiKey() {
        return ActivityState.getInstance().getAppKey();
    }

    public boolean isEditWarningShown() {
        return editWarningShown;
    }

    public void setEditWarningShown(boolean shown) {
        editWarningShown = shown;
    }
}
