/*
 * Builds a label made of two children in a RelativeLayout: a thin divider strip and a centered
 * rounded-corner text view, both filled with the default label color. The label's background
 * drawable is kept in a field so that setHighlighted can recolor the divider and label together in
 * place. setText only changes the text.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Highlighted label component.
 */
public class HighlightLabel extends RelativeLayout{
    /**
     * Divider view.
     */
    private View divider;
    /**
     * Actual label textView.
     */
    private TextView label;

    /**
     * Label background drawable.
     */
    private GradientDrawable backgroundDrawable;


    /**
     * Object constructor.
     * @param context App context.
     */
    public HighlightLabel(Context context) {
        super(context);

        LayoutParams lp;

        // Height 12 is in pixels, not dp, because LayoutParams sizes are pixel values.
        lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 12);
        divider = new View(context);
        divider.setBackgroundColor(Color.parseColor(Defaults.labelColor));
        divider.setLayoutParams(lp);

        // This drawable is mutated later by setHighlighted rather than replaced, so the label
        // background changes without being set again.
        backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setCornerRadius(8);
        backgroundDrawable.setColor(Color.parseColor(Defaults.labelColor));

        lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the label is centered; the divider has no rules, so it sits at the parent's
        // top-left.
        lp.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        label = new TextView(context);
        label.setLayoutParams(lp);
        ViewUtils.setBackground(label, backgroundDrawable);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        // TextView.setTextSize(float) uses sp, so this is 12 sp; the padding below is 25 px left
        // and right with no vertical padding.
        label.setTextSize(12);
        label.setPadding(25,0,25,0);

        // The label takes neither clicks nor focus.
        label.setClickable(false);
        label.setFocusableInTouchMode(false);
        label.setFocusable(false);

        // The divider is added first, so the label draws over it.
        addView(divider);
        addView(label);
    }


    /**
     * Set label highlighted state.
     *
     * @param highlighted Highlighted flag.
     */
    public void setHighlighted(boolean highlighted) {
        // Unhighlighted restores the default label color; highlighted turns both the divider and
        // the label background gray.
        if(!highlighted){
            this.divider.setBackgroundColor(Color.parseColor(Defaults.labelColor));
            this.backgroundDrawable.setColor(Color.parseColor(Defaults.labelColor));
        }else{
            this.divider.setBackgroundColor(Color.GRAY);
            this.backgroundDrawable.setColor(Color.GRAY);
        }
    }

    /**
     * Set label text.
     *
     * @param text Text to set.
     */
    public void setText(String text) {
        label.setText(text);
    }

}
