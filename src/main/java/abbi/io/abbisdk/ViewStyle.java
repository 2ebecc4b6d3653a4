/*
 * Holds one promotion's parsed style. String setters turn raw style values into pixel ints, color
 * strings and flags, and getters hand them back to the views that lay out the promotion. Size-like
 * values go through parseDimension, which reads a px suffix as dp to convert and a % suffix as a
 * share of the screen size captured when the object is built. Border width and radius use their
 * own dp conversion, and offsets must already be Integers. A malformed number surfaces from the
 * setter as a NumberFormatException.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;
import android.widget.ImageView;

public class ViewStyle {

    private int xPosition = 0;
    private int yPosition = 0;
    private int width = 0;
    private int height = 0;
    private int fontSize = 0;
    private String fontStyle = null;
    private String fontWeight = null;
    private String fontFamily = null;
    private String textDecoration = null;
    private String color = null;
    private String backgroundColor = null;
    private String borderColor = null;
    private String position;
    private int borderWidth = 0;
    private int borderRadius = 0;
    private int top = 0;
    private int bottom = 0;
    private int left = 0;
    private int right = 0;
    private double opacity;
    /**
     * Read once per instance from the window manager. Percentage values for x, y, width and height
     * are scaled against this size, so later screen changes do not alter values already parsed.
     */
    private Point screenSize = ContentDecoder.getScreenSize((WindowManager) ABBI.getApp().getSystemService(Context.WINDOW_SERVICE));
    private boolean closeButtonHidden;
    private Integer offsetX;
    private Integer offsetY;

    public Integer getOffsetX() {
        return offsetX;
    }

    public Integer getOffsetY() {
        return offsetY;
    }

    public int getXPosition() {
        return xPosition;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    private ImageView.ScaleType scaleType;
    public void setOffsetX(Object offsetX) {
        // The argument must be null or an Integer; any other type fails the cast with a
        // ClassCastException, and null leaves the offset unset.
        this.offsetX = (offsetX!=null) ? (Integer)offsetX : null;
    }

    public void setXPosition(String xPosition) {
        this.xPosition = parseDimension("x",xPosition);
    }

    public void setWidth(String width,boolean scaled) {
        // With scaled false the value must be a bare integer taken as pixels, e.g. "120" gives
        // 120, and any unit suffix makes parseInt throw. With scaled true the value goes through
        // parseDimension.
        this.width = (scaled) ? parseDimension("width", width) : Integer.parseInt(width);
    }

    public void setCloseButtonHidden(boolean closeButtonHidden) {
        this.closeButtonHidden = closeButtonHidden;
    }


    public int getYPosition() {
        return yPosition;
    }

    public void setOffsetY(Object offsetY) {
        this.offsetY = (offsetY!=null) ? (Integer)offsetY : null;
    }

    public void setYPosition(String yPosition) {
        this.yPosition = parseDimension("y",yPosition);
    }

    public void setHeight(String height,boolean scaled) {
        this.height = (scaled) ? parseDimension("height",height) : Integer.parseInt(height);
    }

    public int getWidth() {
        return width;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setFontSize(String fontSize, boolean scaled) {
        // Uses the same scaled/raw split as setWidth; a scaled "12px" becomes dpToPx(12).
        this.fontSize = (scaled) ? parseDimension("fontSize", fontSize) : Integer.parseInt(fontSize);
    }

    public int getHeight() {
        return height;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setTextDecoration(String textDecoration) {
        this.textDecoration = textDecoration;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getTextDecoration() {
        return textDecoration;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setBorderWidth(String borderWidth) {
        // Border widths and radii always treat the number as dp. A px suffix is stripped and the
        // value is still converted, e.g. "8px" gives dpToPx(8).
        if ( borderWidth.endsWith("px") )
            borderWidth = borderWidth.replace("px","");
        int offset = Integer.parseInt(borderWidth);
        this.borderWidth = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), offset);
    }

    public String getColor() {
        return color;
    }

    public void setBorderRadius(String borderRadius) {
        // Follows the same rule as setBorderWidth: a px suffix is dropped and the number is
        // converted from dp.
        if ( borderRadius.endsWith("px") )
            borderRadius = borderRadius.replace("px","");
        int offset = Integer.parseInt(borderRadius);
        this.borderRadius = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), offset);
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setPosition(String position) {
        this.position = position;
    }


    public String getBorderColor() {
        return borderColor;
    }


    public void setTop(String top) {
        this.top = parseDimension("top", top);
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public void setBottom(String bottom) {
        this.bottom = parseDimension("bottom",bottom);
    }

    public int getBorderRadius() {
        return borderRadius;
    }

    public void setLeft(String left) {
        this.left = parseDimension("left",left);
    }

    public int getBottom() {
        return bottom;
    }

    public void setRight(String right) {
        this.right = parseDimension("right",right);
    }

    /**
     * Converts one dimension string according to its suffix. A px value is parsed and, for every
     * key this class passes, run through dpToPx, so "16px" gives dpToPx(16). A % value is scaled
     * against the captured screen: width "50%" on a 1080-wide screen gives 540, and y and height
     * use the screen height instead. For top, bottom, left, right and fontSize the bare percent
     * number is returned, so top "10%" gives 10. A string with neither suffix, such as "0",
     * returns -1, and a non-integer like "1.5px" throws NumberFormatException.
     */
    private int parseDimension(String key, String dimens){
        int val = -1;

        if (dimens.endsWith("px")) {
            dimens = dimens.replace("px","");
            val = Integer.parseInt(dimens);
            if (key.equals("x") || key.equals("y") || key.equals("width") || key.equals("height") || key.equals("top") || key.equals("bottom") || key.equals("left") || key.equals("right") || key.equals("fontSize") ) {
                val = ViewUtils.dpToPx( ABBI.getApp().getApplicationContext(), val);
            }
        }
        if (dimens.endsWith("%")) {
            dimens = dimens.replace("%","");
            val = Integer.parseInt(dimens);
            if (key.equals("x") || key.equals("width") )
                val = val * screenSize.x / 100;
            if (key.equals("y") || key.equals("height") )
                val = val * screenSize.y / 100;
        }
        return val;
    }
    public void setBackCoverShown(String backCoverShown) {
        // Boolean.valueOf returns true only for "true" in any letter case; null or any other text
        // gives false.
        this.backCoverShown = Boolean.valueOf(backCoverShown);
    }

    public boolean isBackCoverShown() {
        return backCoverShown;
    }


    private boolean backCoverShown;
    public int getTop() {
        return top;
    }

    public void setVAlign(String vAlign) {
        this.vAlign = vAlign;
    }

    public int getLeft() {
        return left;
    }

    public void setHAlign(String hAlign) {
        this.hAlign = hAlign;
    }

    public int getRight() {
        return right;
    }

    public void setTextTransform(String textTransform) {
        this.textTransform = textTransform;
    }

    private String hAlign,textTransform;

    public String getHAlign() {
        return hAlign;
    }

    public void setBackCoverColor(String backCoverColor) {
        this.backCoverColor = backCoverColor;
    }

    public String getVAlign() {
        return vAlign;
    }

    public void setBackCoverOpacity(String backCoverOpacity) {
        this.backCoverOpacity = backCoverOpacity;
    }

    public void setGravity(String gravity) {
        this.gravity = gravity;
    }

    private String vAlign;

    /**
     * Inverse of closeButtonHidden; a new style shows the close button.
     */
    public boolean isCloseButtonShown() {
        return !closeButtonHidden;
    }

    //region data
    private String backCoverColor;
    private String backCoverOpacity;
    private String gravity;

    public String getBackCoverColor() {
        return backCoverColor;
    }

    public String getBackCoverOpacity() {
        return backCoverOpacity;
    }

    public String getGravity() {
        return gravity;
    }
    //endregion

}
