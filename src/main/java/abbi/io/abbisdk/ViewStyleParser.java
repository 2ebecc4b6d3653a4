/*
 * Converts a widget's style JSON into a ViewStyle by reading each StyleKey's key with that key's
 * default, which ComponentViewFactory uses to size, place, color and font its views. Most values
 * go to ViewStyle's setters as strings; opacity is read as a double, the offsets as raw values,
 * and the content mode is mapped to an ImageView scale type here.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.widget.ImageView;

import org.json.JSONObject;

public class ViewStyleParser {

    /**
     * Copies JSON style properties into a ViewStyle, each into the property named for its key.
     * Returns null if anything throws, including when properties is null.
     */
    public static ViewStyle parseStyle(JSONObject properties) {

        try {

            ViewStyle viewStyle = new ViewStyle();

            viewStyle.setBackCoverShown(properties.optString(StyleKey.SHOULD_SHOW_BACK_COVER.key, (String) StyleKey.SHOULD_SHOW_BACK_COVER.defaultValue));
            viewStyle.setPosition(properties.optString(StyleKey.POSITION.key, (String) StyleKey.POSITION.defaultValue));
            viewStyle.setTextTransform(properties.optString(StyleKey.TEXT_TRANSFORM.key, (String) StyleKey.TEXT_TRANSFORM.defaultValue));

            // Boolean.valueOf(String) is true only for "true", ignoring case, and false for any
            // other text.
            viewStyle.setCloseButtonHidden(Boolean.valueOf(properties.optString(StyleKey.HIDE_CLOSE_BTN.key, (String) StyleKey.HIDE_CLOSE_BTN.defaultValue)));

            viewStyle.setHAlign(properties.optString(StyleKey.H_ALIGN.key, (String) StyleKey.H_ALIGN.defaultValue));
            viewStyle.setVAlign(properties.optString(StyleKey.V_ALIGN.key, (String) StyleKey.V_ALIGN.defaultValue));

            viewStyle.setTop(properties.optString(StyleKey.TOP.key, (String) StyleKey.TOP.defaultValue));
            viewStyle.setBottom(properties.optString(StyleKey.BOTTOM.key, (String) StyleKey.BOTTOM.defaultValue));
            viewStyle.setLeft(properties.optString(StyleKey.LEFT.key, (String) StyleKey.LEFT.defaultValue));
            viewStyle.setRight(properties.optString(StyleKey.RIGHT.key, (String) StyleKey.RIGHT.defaultValue));

            // optDouble returns the default when the key is missing or its value cannot be read as
            // a number; the cast expects OPACITY's default to be a Double.
            viewStyle.setOpacity(properties.optDouble(StyleKey.OPACITY.key, (Double)StyleKey.OPACITY.defaultValue));

            viewStyle.setXPosition(properties.optString(StyleKey.X.key, (String) StyleKey.X.defaultValue));
            viewStyle.setYPosition(properties.optString(StyleKey.Y.key, (String) StyleKey.Y.defaultValue));

            viewStyle.setWidth(properties.optString(StyleKey.WIDTH.key, (String) StyleKey.WIDTH.defaultValue), true);
            viewStyle.setHeight(properties.optString(StyleKey.HEIGHT.key, (String) StyleKey.HEIGHT.defaultValue), true);

            // Color has no StyleKey default: the fallback is optString of the same key, which is
            // "" when the key is absent. An empty color tries MAIN_COLOR, and when that is absent
            // too the fallback is again COLOR's value, so the color stays empty.
            String color = properties.optString(StyleKey.COLOR.key, properties.optString(StyleKey.COLOR.key));

            if (color == null || "".equals(color)) {
                color = properties.optString(StyleKey.MAIN_COLOR.key, properties.optString(StyleKey.COLOR.key));
            }

            viewStyle.setColor(color);
            viewStyle.setBackgroundColor(properties.optString(StyleKey.BACKGROUND_COLOR.key, (String) StyleKey.BACKGROUND_COLOR.defaultValue));
            viewStyle.setBorderColor(properties.optString(StyleKey.BORDER_COLOR.key, (String) StyleKey.BORDER_COLOR.defaultValue));
            viewStyle.setBorderWidth(properties.optString(StyleKey.BORDER_WIDTH.key, (String) StyleKey.BORDER_WIDTH.defaultValue));

            viewStyle.setBorderRadius(properties.optString(StyleKey.BORDER_RADIUS.key, (String) StyleKey.BORDER_RADIUS.defaultValue));

            // The "font_size" key takes precedence over FONT_SIZE. A value setFontSize cannot
            // parse becomes "13px".
            String fontSize = properties.optString("font_size");

            // A "font_size" that is absent or empty falls through to FONT_SIZE and its default.
            if (fontSize == null || "".equals(fontSize)) {
                fontSize = properties.optString(StyleKey.FONT_SIZE.key, (String) StyleKey.FONT_SIZE.defaultValue);
            }

            // A font size setFontSize rejects does not end the parse, unlike an exception from any
            // other step, which ends it with null.
            try {
                viewStyle.setFontSize(fontSize, true);
            } catch (Exception e) {
                // Failed to parse custom font-size
                viewStyle.setFontSize("13px", true);
            }

            viewStyle.setFontFamily(properties.optString(StyleKey.FONT_FAMILY.key, (String) StyleKey.FONT_FAMILY.defaultValue));
            viewStyle.setFontWeight(properties.optString(StyleKey.FONT_WEIGHT.key, (String) StyleKey.FONT_WEIGHT.defaultValue));
            viewStyle.setFontStyle(properties.optString(StyleKey.FONT_STYLE.key, (String) StyleKey.FONT_STYLE.defaultValue));
            viewStyle.setTextDecoration(properties.optString(StyleKey.TEXT_DECORATION.key, (String) StyleKey.TEXT_DECORATION.defaultValue));

            viewStyle.setScaleType(parseScaleType(properties.optString(StyleKey.CONTENT_MODE.key, (String) StyleKey.CONTENT_MODE.defaultValue)));

            viewStyle.setBackCoverColor(properties.optString(StyleKey.BACKCOVER_COLOR.key, (String) StyleKey.BACKCOVER_COLOR.defaultValue));
            viewStyle.setBackCoverOpacity(properties.optString(StyleKey.BACKCOVER_OPACITY.key, (String) StyleKey.BACKCOVER_OPACITY.defaultValue));
            viewStyle.setGravity(properties.optString(StyleKey.GRAVITY.key, (String) StyleKey.GRAVITY.defaultValue));

            // isNull is true both for a missing key and for a JSON null, so either leaves the
            // offset null; any other value is passed as read, number or string.
            viewStyle.setOffsetX((properties.isNull(StyleKey.OFFSET_X.key) ? null : properties.opt(StyleKey.OFFSET_X.key)));
            viewStyle.setOffsetY((properties.isNull(StyleKey.OFFSET_Y.key) ? null : properties.opt(StyleKey.OFFSET_Y.key)));

            return viewStyle;

        } catch (Exception e) {

            // Outside the font-size step, one bad value discards every property read so far, and
            // the caller gets null instead of a partial style.
            SdkLog.error("Could not parse view style : " + e.getLocalizedMessage());

            return null;

        }

    }

    /**
     * Maps a content mode name to a scale type, such as "scale_aspect_fit" to CENTER_INSIDE; an
     * empty, null or unrecognised name gives FIT_XY, the same as "scale_to_fill".
     */
    private static ImageView.ScaleType parseScaleType(String contentMode) {

        if (!TextUtils.isEmpty(contentMode)) {

            switch (contentMode) {

                case "scale_to_fill":
                    return ImageView.ScaleType.FIT_XY;

                case "scale_aspect_fill":
                    return ImageView.ScaleType.CENTER_CROP;

                case "scale_aspect_fit":
                    return ImageView.ScaleType.CENTER_INSIDE;

                case "center":
                    return ImageView.ScaleType.CENTER;

                default:
                    break;
            }
        }

        return ImageView.ScaleType.FIT_XY;

    }

}
