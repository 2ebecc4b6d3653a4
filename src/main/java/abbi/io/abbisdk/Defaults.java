/*
 * The SDK's colour constants. Two overlay colours are packed ARGB ints, ready to use. The rest are
 * hex strings that must go through Color.parseColor where they are used.
 */
package abbi.io.abbisdk;

import android.graphics.Color;

/**
 * The SDK's colours: campaign overlays, and the power-mode panels, progress bar and bubble
 * (colour strings for Color.parseColor).
 */
public class Defaults {
    /**
     * Black at alpha 153 of 255, so about 60% opaque.
     */
    public static final int DEFAULT_BACKGROUND = Color.argb(153, 0, 0, 0);
    /**
     * Black at alpha 178, about 70% opaque, a little darker than DEFAULT_BACKGROUND.
     */
    public static final int overlayColor = Color.argb(178, 0, 0, 0);

    public static final String accentColor = "#2196F3";
    public static final String labelColor = "#607D8B";
    public static final String barColor = "#455A64";
    public static final String schemeBarColor = "#1565C0";
    public static final String currentStepColor = "#FFFFFF";
    public static final String schemeCurrentStepColor = "#BBDEFB";
    public static final String editedColor = "#FFC107";
    public static final String errorColor = "#F44336";
    public static final String textColor = "#FFFFFF";

    public static final String MENU_TITLE_COLOR = "#212121";
    public static final String MENU_VALUE_COLOR = "#757575";
    public static final String ACTION_TEXT = "#2196F3";
    public static final String CARD_BACKGROUND = "#FAFAFA";
    public static final String LABEL_TEXT = "#9E9E9E";
    public static final String DIVIDER = "#E0E0E0";
    public static final String BUTTON_BACKGROUND = "#EEEEEE";
    /**
     * In #AARRGGBB form: alpha 0x80 = 128, about 50% black, so it is a lighter veil than the int
     * overlays above.
     */
    public static final String OVERLAY_BACKGROUND = "#80000000";
    public static final String NEW_STEP = "#4CAF50";
}
