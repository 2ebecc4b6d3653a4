package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Visit counters of places, kept per data key; its text form is what is stored.
 */
public class UserPlace {
    private final JSONObject places;

    public UserPlace(String serialized) throws org.json.JSONException {
        places = serialized == null || serialized.isEmpty() ? new JSONObject() : new JSONObject(serialized);
    }

    public JSONObject getPlaceData(String dataKey) {
        return places.optJSONObject(dataKey);
    }

    public void setPlaceData(String dataKey, JSONObject data) throws org.json.JSONException {
        places.put(dataKey, data);
    }

    @Override
    public String toString() {
        return places.toString();
    }
}
