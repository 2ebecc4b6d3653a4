/*
 * Returns the first value stored under a header name, or null when that name is missing or maps to
 * an empty list.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

public class HeaderUtils {

    public static String getFirstValue(Map<String, List<String>> headers,
            String name) {
        if (headers.get(name) != null) {
            if (headers.get(name).size() > 0) {
                return headers.get(name).get(0);
            }
        }
        return null;
    }
    
}
