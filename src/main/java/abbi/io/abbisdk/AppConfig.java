/*
 * Wraps the JSON context handed to the SDK and reads values out of it on demand: app timing,
 * sampling rate, session fields, user session count, element definitions and promotions with their
 * filters. Median time and session count are kept in fields after the first successful read; the
 * other getters read the JSON again on each call. Failed lookups are logged and answered with
 * null, an empty object or an empty list rather than thrown.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
	private final JSONObject data;

	/**
	 * Cached value of "app.sd_median"; stays null until a read succeeds, so a failed read is tried
	 * again on the next call.
	 */
	private Double medianTime;
	private String sessionCount;

	public AppConfig(JSONObject data) throws JSONException {
		this.data = data;
	}

	public Double getMedianTime() {
		if (medianTime != null) return medianTime;

		try {
			JSONObject app = data.getJSONObject("app");
			// The median is stored as a string, e.g. "12.5" parses to 12.5; a non-numeric string
			// lands in the first catch and null is returned.
			return medianTime = Double.parseDouble(app.getString("sd_median"));

		} catch (NumberFormatException e) {
			SdkLog.error("getMedianTime() NumberFormatException error: %s", e.getMessage());
		} catch (JSONException e) {
			SdkLog.error("getMedianTime() JSONException error: %s", e.getMessage());
		}

		return null;
	}

	/**
	 * @param promoId The promotion id number.
	 * @return Obj details regarding the promo or empty obj.
	 */
	public JSONObject getPromotionDataById(long promoId) {
		try {
			// Keys under "promotions" are ids written as strings, so promo 42 is looked up under
			// "42".
			return data.getJSONObject("promotions").getJSONObject(String.valueOf(promoId));
		} catch (JSONException e) {
			SdkLog.error("getPromotionDataById() JSONException error: %s", e.getMessage());

			return new JSONObject();
		}
	}

	public String getSessionCount() {
		if (sessionCount != null) return sessionCount;

		try {
			sessionCount = data.getJSONObject("user").getString("SESSION_CNT");
			return sessionCount;

		} catch (JSONException e) {
			SdkLog.error("getSessionCNT() JSONException error: %s", e.getMessage());
		}

		return null;
	}

	public JSONObject getElements() {
		try {
			return data.getJSONObject("app").optJSONObject("elements") != null ? data.getJSONObject("app").
					optJSONObject("elements") : null;
		} catch (Exception e) {
			SdkLog.error("getElements() JSONException error: %s", e.getMessage());
		}

		return null;
	}

	public List getPromotionFilters() {
		List list = new ArrayList<>();

		try {
			JSONObject promotionFilters = data.getJSONObject("promotions");
			// Each promotion's "filter.expression" is handed to ContentDecoder and every event id
			// it yields is appended, duplicates included. A promotion entry that is not an object
			// throws here, and the catch returns the ids gathered so far.
			for (Iterator iter = promotionFilters.keys(); iter.hasNext();) {
				String key = (String)iter.next();
				JSONObject promotionFilterObj = promotionFilters.optJSONObject(key).optJSONObject("filter");
				if(promotionFilterObj != null) {
					String expression = promotionFilterObj.optString("expression");
					ArrayList eventIds = ContentDecoder.extractEventIds(expression);
					list.addAll(eventIds);
				}
			}
		} catch (Exception e) {
			SdkLog.error("getPromotionDataById() JSONException error: %s", e.getMessage());
		}

		return list;
	}

	/**
	 * The share of devices (0 to 1) on which campaigns run, from "app.sampling_rate"; null when
	 * the context gives none.
	 */
	public Double getSamplingRate() {
		JSONObject app = data.optJSONObject("app");
		// has() is checked first because optDouble gives NaN, not null, for a missing key.
		if (app == null || !app.has("sampling_rate")) return null;
		return app.optDouble("sampling_rate");
	}

	/**
	 * The id of the session the server opened ("session.id"), or null.
	 */
	public String getSessionId() {
		JSONObject session = data.optJSONObject("session");
		return session == null || !session.has("id") ? null : session.optString("id");
	}

	public String getSessionKey() {
		JSONObject session = data.optJSONObject("session");
		return session == null ? null : session.optString("key", null);
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
