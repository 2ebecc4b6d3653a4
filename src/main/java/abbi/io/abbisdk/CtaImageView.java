package abbi.io.abbisdk;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

/**
 * An image that reports its call to action when tapped.
 */
public class CtaImageView extends AppCompatImageView implements CtaView {
    private final CtaEvent.Target target = new CtaEvent.Target();

    public CtaImageView(Context context) {
        super(context);
        setOnClickListener(target);
        setClickable(false);
    }

    @Override
    public CtaEvent.Target getCtaTarget() {
        return target;
    }
}
