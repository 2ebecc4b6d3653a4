package abbi.io.abbisdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Base64;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Helpers for campaign content: the URL-safe packing of JSON payloads that the SDK puts into its
 * own links (safe starts) and power-mode content, filter expressions, view names and place keys.
 */
public class ContentDecoder {

    private static final Pattern EVENT_ID = Pattern.compile("event\\s*\\(\\s*['\"]?([\\w.\\-]+)");
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * Packs a JSON text so it can travel inside a link.
     */
    public static String encode(String json) throws Exception {
        return Base64.encodeToString(json.getBytes("UTF-8"), FLAGS);
    }

    /**
     * Unpacks what encode made back to JSON.
     */
    public static JSONObject decode(String packed) throws Exception {
        return new JSONObject(new String(Base64.decode(packed, FLAGS), "UTF-8"));
    }

    /**
     * The event ids a filter expression refers to, such as "a" and "b" in
     * "event('a') && !event(b)". Duplicates are kept.
     */
    public static ArrayList<String> extractEventIds(String expression) {
        ArrayList<String> ids = new ArrayList<>();
        if (expression != null) {
            Matcher m = EVENT_ID.matcher(expression);
            while (m.find()) {
                ids.add(m.group(1));
            }
        }
        return ids;
    }

    /**
     * The last max items, joined with the separator.
     */
    public static String join(Collection<String> items, int max, String separator) {
        List<String> list = new ArrayList<>(items);
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, list.size() - max); i < list.size(); i++) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * A view name without query, fragment and surrounding or repeated blanks.
     */
    public static String normalize(String viewName) {
        String name = viewName;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        return name.trim().replaceAll("\\s+", " ");
    }

    /**
     * The place the device is at, known by its Wi-Fi network.
     */
    public static String getPlaceKey() {
        return ActivityState.getInstance().getSsid();
    }

    /**
     * Weekdays from 9 to 18 count as work time.
     */
    public static boolean isWorkPlace() {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY && hour >= 9 && hour < 18;
    }

    public static boolean isPortraitOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static Point getScreenSize(WindowManager windowManager) {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }
}
