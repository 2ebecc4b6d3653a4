package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * The content of a popup, dialog or walkthrough step: the widgets of its promotion canvas, built
 * by ComponentViewFactory and placed in a box styled and positioned by the canvas style.
 */
public class PromotionView extends SpotlightOverlayView {

    public PromotionView(Activity activity, WMPromotionObject promotion, ViewStyle style,
                         boolean isHighlightedTooltip, CtaEvent.CtaListener listener) {
        super(activity, promotion, true);
        PromotionStep step = promotion.isWalkthrough() ? ((PromotionFlow) promotion).getCurrentStep() : (PromotionStep) promotion;
        List<Widget> widgets = step.getWidgets();
        if (widgets == null || widgets.isEmpty()) {
            setWasCreatedSuccessfully(false);
            return;
        }
        RelativeLayout content = new RelativeLayout(activity);
        ComponentViewFactory.applyStyle(content, (RelativeLayout.LayoutParams) getLayoutParams(), style);
        int added = 0;
        for (Widget widget : widgets) {
            View view = ComponentViewFactory.createView(activity, promotion, widget,
                    (RelativeLayout.LayoutParams) content.getLayoutParams(), isHighlightedTooltip, listener);
            if (view != null) {
                content.addView(view);
                added++;
            }
        }
        addView(content);
        setWasCreatedSuccessfully(added > 0);
    }
}
