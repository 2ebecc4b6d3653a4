/*
 * Shows a circular status bubble. The constructor builds an oval GradientDrawable and a centered
 * square ImageView of the same pixel side, inside a container with LinearLayout parameters and
 * horizontal dp margins. setState stores an integer state and, for states 2, 3 and 4, picks the
 * bubble color and an image from AssetCache. It then applies the oval as the icon's background.
 * getState returns whatever value was last set.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Side bubble for indicating capture status.
 */
public class StatusBubbleView extends RelativeLayout {
    /**
     * Current state of side bubble.
     */
    private int state;
    /**
     * Bubble icon.
     */
    private ImageView icon;
    /**
     * Background shape of the bubble.
     */
    private GradientDrawable bubbleBackground;

    /**
     * Object constructor.
     * @param context App context.
     * @param size Bubble size in dp.
     * @param margin Horizontal margin in dp.
     */
    public StatusBubbleView(Context context, int size, int margin) {
        super(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = ViewUtils.dpToPx(margin);
        params.rightMargin = ViewUtils.dpToPx(margin);
        setLayoutParams(params);

        // One dp-to-pixel conversion serves both the oval's intrinsic size and the icon's width
        // and height, so the shape and the icon stay the same size.
        int side = ViewUtils.dpToPx(size);
        bubbleBackground = new GradientDrawable();
        bubbleBackground.setShape(GradientDrawable.OVAL);
        bubbleBackground.setSize(side, side);

        icon = new ImageView(context);

        LayoutParams iconLp = new LayoutParams(
                side,
                side);
        iconLp.addRule(CENTER_IN_PARENT);
        icon.setLayoutParams(iconLp);
        ViewCompat.setElevation(icon, 12.0f);
        addView(icon);
    }

    /**
     * Get current state.
     * @return Bubble state.
     */
    public int getState() {
        return state;
    }

    /**
     * Set bubble state and apply view changes.
     * @param state Bubble state.
     */
    public void setState(int state) {
        // The state is stored before the switch, so getState reports even values that no case
        // handles.
        this.state = state;
        Bitmap image = null;

        // A state other than 2, 3 or 4 matches no case. Color and padding are left unchanged,
        // image stays null, and the error below is logged while the icon keeps its previous
        // bitmap.
        switch (state) {
            case 3:
                int padding = ViewUtils.dpToPx(7);

                // Left padding is 5 dp and the other sides are 7 dp. State 2 sets no padding, so
                // it keeps whatever an earlier state 3 or 4 applied.
                icon.setPadding(ViewUtils.dpToPx(5), padding, padding, padding);
                bubbleBackground.setColor(Color.parseColor(Defaults.barColor));
                image = AssetCache.getInstance().getAsset(ImageKeys.bubbleImage);
                break;
            case 2:
                bubbleBackground.setColor(Color.parseColor(Defaults.accentColor));
                image = AssetCache.getInstance().getAsset(ImageKeys.disabledBubbleImage);
                break;
            case 4:
                int imgPadding = ViewUtils.dpToPx(7);

                icon.setPadding(ViewUtils.dpToPx(5), imgPadding, imgPadding, imgPadding);
                bubbleBackground.setColor(Color.parseColor(Defaults.schemeBarColor));
                image = AssetCache.getInstance().getAsset(ImageKeys.bubbleImage);
                break;
        }

        // The background is reapplied on every call, including states that no case handles.
        ViewUtils.setBackground(icon, bubbleBackground);
        if (image != null) {
            icon.setImageBitmap(image);
        } else {
            // No bitmap is cleared here, so a missing asset leaves the earlier image visible.
            SdkLog.error("Failed to load secondary bubble image");
        }
    }
}
