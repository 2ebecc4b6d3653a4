package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;

/**
 * A plain (styled) area that reports its call to action when tapped.
 */
public class CtaRectView extends View implements CtaView {
    private final CtaEvent.Target target = new CtaEvent.Target();

    public CtaRectView(Context context) {
        super(context);
        setOnClickListener(target);
        setClickable(false);
    }

    @Override
    public CtaEvent.Target getCtaTarget() {
        return target;
    }
}
