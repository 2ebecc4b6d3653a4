/*
 * Lists the style attributes a promotion style can carry, pairing each constant's lookup key
 * string with a default value. The defaults have mixed types: most are strings such as "0" or
 * "12px", the per-side border widths and radii are Integers, OPACITY is a Double, and many are
 * null. Code that reads defaultValue must therefore handle each of these types and null.
 */
package abbi.io.abbisdk;

public enum StyleKey {

    POSITION("position", null),
    SHOULD_SHOW_BACK_COVER("showBackCover", "true"),
    H_ALIGN("hAlign", null),
    V_ALIGN("vAlign", null),
    TOP("top", "0"),
    BOTTOM("bottom", "0"),
    LEFT("left", "0"),
    RIGHT("right", "0"),
    MAIN_COLOR("main_color", null),
    COLOR("color", null),
    BACKGROUND_COLOR("background-color", null),
    BACKCOVER_COLOR("backcover_color", null),
    BACKCOVER_OPACITY("backcover_opacity", null),
    BORDER_COLOR("border-color", null),
    BORDER_WIDTH("border-width", "0"),
    BORDER_RADIUS("border-radius", "0"),
    BORDER_LEFT_COLOR("border-left-color", null),
    BORDER_LEFT_WIDTH("border-left-width", 0),
    BORDER_LEFT_RADIUS("border-left-radius", 0),
    BORDER_RIGHT_COLOR("border-right-color", null),
    BORDER_RIGHT_WIDTH("border-right-width", 0),
    BORDER_RIGHT_RADIUS("border-right-radius", 0),
    BORDER_TOP_COLOR("border-top-color", null),
    BORDER_TOP_WIDTH("border-top-width", 0),
    BORDER_TOP_RADIUS("border-top-radius", 0),
    BORDER_BOTTOM_COLOR("border-bottom-color", null),
    BORDER_BOTTOM_WIDTH("border-bottom-width", 0),
    BORDER_BOTTOM_RADIUS("border-bottom-radius", 0),
    /**
     * The X and Y defaults carry a px suffix, unlike the other size defaults.
     */
    X("x", "0px"),
    Y("y", "0px"),
    WIDTH("width", "0"),
    HEIGHT("height", "0") ,
    OPACITY("opacity", 1.0),
    TEXT_TRANSFORM("text-transform", "uppercase"),
    HIDE_CLOSE_BTN("hideCloseBtn", "true"),
    FONT_SIZE("font-size", "12px"),
    FONT_FAMILY("font-family", ""),
    FONT_WEIGHT("font-weight", "none"),
    FONT_STYLE("font-style", "none"),
    TEXT_DECORATION("text-decoration", "none"),
    CONTENT_MODE("content_mode", "scale_to_fill"),
    GRAVITY("gravity", ""),
    OFFSET_X("offset_x", null),
    OFFSET_Y("offset_y", null);


    StyleKey(String key, Object defaultValue)
    {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Both fields are public and non-final and belong to a shared enum constant, so a change made
     * anywhere is seen by every user of that constant.
     */
    public String key;
    public Object defaultValue;
}
