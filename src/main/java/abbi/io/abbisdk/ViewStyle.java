package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Style values for a promotion view. Dimension strings are parsed into pixels when set.
 */
public class ViewStyle {

    private int xPosition = 0;
    private int yPosition = 0;
    private int width = 0;
    private int height = 0;
    private int fontSize = 0;
    private String textColor = null;
    private String backgroundColor = null;
    private String borderColor = null;
    private String hAlign = null;
    private String vAlign = null;
    private String font = null;
    private String fontWeight = null;
    private String iconName;
    private int offsetX = 0;
    private int offsetY = 0;
    private int top = 0;
    private int bottom = 0;
    private int left = 0;
    private int right = 0;
    private double opacity;
    /**
     * Screen size is read once, when the style is created. Percentage values use it, so a later
     * rotation is not reflected.
     */
    private Point screenSize = ContentDecoder.getScreenSize((WindowManager) ABBI.getApp().getSystemService(Context.WINDOW_SERVICE));
    private boolean collapsed;
    private Integer minWidth;
    private Integer maxWidth;

    public Integer getMinWidth() {
        return minWidth;
    }

    public Integer getMaxWidth() {
        return maxWidth;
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
    public void setMinWidth(Object minWidth) {
        // Accepts only null or an Integer; any other type throws ClassCastException.
        this.minWidth = (minWidth!=null) ? (Integer)minWidth : null;
    }

    public void setXPosition(String xPosition) {
        this.xPosition = parseDimension("x",xPosition);
    }

    public void setWidth(String width,boolean scaled) {
        // Unscaled values must be plain integers; a px or % suffix throws NumberFormatException.
        this.width = (scaled) ? parseDimension("width", width) : Integer.parseInt(width);
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }


    public int getYPosition() {
        return yPosition;
    }

    public void setMaxWidth(Object maxWidth) {
        this.maxWidth = (maxWidth!=null) ? (Integer)maxWidth : null;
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

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public void setFontSize(String fontSize, boolean scaled) {
        this.fontSize = (scaled) ? parseDimension("fontSize", fontSize) : Integer.parseInt(fontSize);
    }

    public int getHeight() {
        return height;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setHAlign(String hAlign) {
        this.hAlign = hAlign;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setVAlign(String vAlign) {
        this.vAlign = vAlign;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getHAlign() {
        return hAlign;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setOffsetX(String offsetX) {
        // Offsets always treat the number as dp. A px suffix is stripped and the value is still
        // converted, e.g. "8px" gives dpToPx(8).
        if ( offsetX.endsWith("px") )
            offsetX = offsetX.replace("px","");
        int offset = Integer.parseInt(offsetX);
        this.offsetX = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), offset);
    }

    public String getVAlign() {
        return vAlign;
    }

    public void setOffsetY(String offsetY) {
        if ( offsetY.endsWith("px") )
            offsetY = offsetY.replace("px","");
        int offset = Integer.parseInt(offsetY);
        this.offsetY = ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), offset);
    }

    public String getFont() {
        return font;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }


    public String getFontWeight() {
        return fontWeight;
    }


    public void setTop(String top) {
        this.top = parseDimension("top", top);
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setBottom(String bottom) {
        this.bottom = parseDimension("bottom",bottom);
    }

    public int getOffsetY() {
        return offsetY;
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
     * Returns -1 when the value has neither a px nor a % suffix, plain numbers included. Null
     * throws NullPointerException. A px value goes through dpToPx for every key used in this
     * class.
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
        // Percent: x and width use the screen width, y and height the screen height. For top,
        // bottom, left, right and fontSize the number is returned as is.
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
    public void setEnabled(String enabled) {
        // Only "true", in any case, gives true; null or any other text gives false.
        this.enabled = Boolean.valueOf(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }


    private boolean enabled;
    public int getTop() {
        return top;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getLeft() {
        return left;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public int getRight() {
        return right;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    private String hint,tooltip;

    public String getHint() {
        return hint;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPosition() {
        return position;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    private String position;

    /**
     * Inverse of collapsed; a new style starts expanded.
     */
    public boolean isExpanded() {
        return !collapsed;
    }

    //region data
    private String label;
    private String subtitle;
    private String caption;

    public String getLabel() {
        return label;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCaption() {
        return caption;
    }
    //endregion

}
