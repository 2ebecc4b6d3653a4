package abbi.io.abbisdk;

/**
 * Fills the marked segments of campaign text: a segment names a user attribute whose value is
 * put in its place; a quoted literal ('text') stays as it is. Unknown names give "".
 */
public class TextDecoder {

    public static String decode(String segment) {
        if (segment == null) {
            return "";
        }
        String name = segment.trim();
        if (name.startsWith("'") && name.endsWith("'")) {
            return name;
        }
        Object value = ActivityState.getInstance().getUserData().getAttributes().get(name);
        return value == null ? "" : String.valueOf(value);
    }
}
