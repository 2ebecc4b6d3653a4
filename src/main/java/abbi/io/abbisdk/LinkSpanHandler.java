package abbi.io.abbisdk;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

/**
 * Takes the place of a link in campaign text: a tap reports the link as a call to action instead
 * of opening it.
 */
public class LinkSpanHandler extends ClickableSpan implements CtaView {
    private final CtaEvent.Target target = new CtaEvent.Target();

    public LinkSpanHandler(Context context, URLSpan span, SpannableStringBuilder text) {
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        int flags = text.getSpanFlags(span);
        text.removeSpan(span);
        text.setSpan(this, start, end, flags);
    }

    @Override
    public void onClick(View widget) {
        target.onClick(widget);
    }

    @Override
    public CtaEvent.Target getCtaTarget() {
        return target;
    }
}
