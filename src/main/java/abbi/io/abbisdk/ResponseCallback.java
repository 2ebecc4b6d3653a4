package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Result of one HTTP exchange. The HTTP layer calls onResponse(json, headers) for a 2xx answer and
 * onResponse(json) for any other answer or a failed connection (json is then the error body, or
 * null when there was none). Callers override only the outcomes they care about.
 */
public class ResponseCallback {

    public void onResponse(JSONObject response) {
        onFailure(response);
    }

    public void onResponse(JSONObject response, Map<String, List<String>> headers) {
        onSuccess(response, headers);
    }

    public void onSuccess(JSONObject response, Map<String, List<String>> headers) {
    }

    /**
     * A null response means the server was not reached or sent no body.
     */
    public void onFailure(JSONObject response) {
        onError(response);
    }

    public void onError(JSONObject response) {
    }
}
