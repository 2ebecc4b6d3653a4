/*
 * Keeps per-app counts of how often each place key was seen, stored as one UserPlace string in
 * private SharedPreferences, and turns them into a WORK or HOME guess. getInstance() builds one
 * tracker for the app id from ActivityState; updateUserPlace() loads the saved place, bumps the
 * count for the current data and place key, stamps the day of month and saves it back.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONObject;

public class UserPlaceTracker {

    private SharedPreferences prefs;
    /**
     * Created lazily by getInstance() without locking.
     */
    private volatile static UserPlaceTracker instance;

    public UserPlaceTracker(String appId) {
        Context context = AbbiCore.resolveApp().getApplicationContext();
        String prefsName = "abbi.io.app." + appId;
        // Each app id gets its own preferences file.
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static UserPlaceTracker getInstance() {
        // The app id is read from ActivityState only on first use; later calls return the same
        // tracker even if the id changes.
        if (instance == null) {
            instance = new UserPlaceTracker(ActivityState.getInstance().getAppId());
        }

        return instance;
    }


    private void savePlace(UserPlace place) {
        if (place != null) {
            try {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("user_place", place.toString());
                // apply() writes to disk in the background, while reads through the same
                // preferences object see the new value at once.
                edit.apply();
            }catch (Exception e) {
                SdkLog.error("Failed to save place to file " + e.getLocalizedMessage());
            }
        }
    }

    private UserPlace loadPlace() {
        UserPlace place = null;
        try {
            String userPlaceString = prefs.getString("user_place", "");
            // If parsing throws, the catch logs and null is returned, which makes
            // updateUserPlace() skip its update.
            place = new UserPlace(userPlaceString);
            return place;
        }catch (Exception e) {
            SdkLog.error("Failed to load place(Class)" + e.getLocalizedMessage());
        }
        return place;
    }

    /**
     * Counts the occurrences of the current place key per data key and saves them with the day of month.
     * Once enough occurrences were counted on an earlier day, the place is detected.
     * @return WORK, HOME or N/A
     */
    public String updateUserPlace() {
        String result = "N/A";
        try {
            final int day;
            Calendar cal = Calendar.getInstance();
            // Only the day of month is kept, so the same date in two months counts as the same
            // day.
            day = cal.get(Calendar.DAY_OF_MONTH);

            UserPlace userPlace = loadPlace();
            if (userPlace != null){
                String dataKey = ActivityState.getInstance().getDataKey();
                String placeKey = ContentDecoder.getPlaceKey();
                JSONObject placeObj = userPlace.getPlaceData(dataKey);
                if (placeObj != null) {
                    long count = placeObj.optLong(placeKey, 0L);
                    int lastDay = placeObj.optInt("DAY",-1);
                    // Detection needs a stored day other than today and a count above 2 before
                    // this call: counts 1 and 2 on day 5, 3 on day 6, then a call on day 7 sees 3
                    // and reports WORK or HOME.
                    if (lastDay > 0 && lastDay != day) {
                        if(count > 2L){ //Detection only if minimum counts achieved
                            result = ContentDecoder.isWorkPlace() ? "WORK" : "HOME";
                        }
                    }
                    // The count grows on every call, detected or not.
                    placeObj.put(placeKey, ++count);
                } else {
                    placeObj = new JSONObject();
                    placeObj.put(placeKey, 1);
                }
                // The day shares the object with the place counts, under the key DAY.
                placeObj.put("DAY", day);
                userPlace.setPlaceData(dataKey, placeObj);
                savePlace(userPlace);
            }
        }catch (Exception e) {
            SdkLog.error("===ERR getUserPlace " + e.getLocalizedMessage());
        }
        return result;
    }
}
