/*
 * Each tap goes to a CtaEvent.Target that this button owns. The target holds the link, ids and
 * listener that the CtaView defaults fill in, and sends a CtaEvent.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that reports its call to action when tapped.
 */
public class CtaButton extends Button implements CtaView {
    private final CtaEvent.Target target = new CtaEvent.Target();

    public CtaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(target);
        // The button starts unclickable; setCtaListener turns clicking on only once a listener is
        // set.
        setClickable(false);
    }

    @Override
    public CtaEvent.Target getCtaTarget() {
        return target;
    }
}
