/*
 * A promotion fragment that shows a plain mask over the host. When the style asks for a back
 * cover, it turns the whole view into one tap target. The superclass drives creation: it asks
 * createPromotionLayout for the mask and calls addLayer to place content, and onCreateView here
 * adds the back-cover touch handling to the view the superclass builds.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PromotionFragmentDefault extends PromotionFragment {

    /**
     * This creates the actual view for the promotion.
     *
     * @param promotionStyle styles to apply to the promotion
     */
    @Override
    @NonNull
    protected PromotionMask createPromotionLayout(ViewStyle promotionStyle) {

        PromotionMask resultView = new PromotionMask(((PromotionFlow) promotion).getHost());

        return resultView;
    }

    @Override
    void addLayer(final RelativeLayout layer, final ViewStyle style) {
        // A main-looper handler makes addPromotionView touch views on the UI thread, whatever
        // thread calls addLayer, and any failure there is only logged.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    addPromotionView(layer, style);
                } catch (Exception e) {
                    SdkLog.error(e.toString());
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null)
            return null;
        // Raises the root container above sibling views so the mask draws over them.
        ViewCompat.setTranslationZ(rootContainer, 1);

        if (promotionStyle.isBackCoverShown()) {
            String cta = ((PromotionStep) promotion).getBackcoverCta();
            final String url = TextUtils.isEmpty(cta) ? "abbi://maybe" : cta;
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (listener != null) {
                            listener.onPromotionAction(PromotionFragmentDefault.this, promotion, url, -1L);
                        }
                        dismiss(false);
                    }
                    // Returning true for every event, not just ACTION_DOWN, keeps all touches from
                    // reaching the views under the back cover.
                    return true;
                }
            });
        }
        return view;
    }

}
