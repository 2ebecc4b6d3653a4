/*
 * Shows a launcher promotion by reusing the parent's view setup, then clears the shared running
 * flag and listens on the event bus so the fragment removes itself when asked to or when the
 * configuration changes. Content is added on the main thread, and calls to action are reported
 * without dismissing.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class LauncherPromotionFragment extends PromotionFragment implements EventBus.BusListener {

    @NonNull
    @Override
    protected PromotionMask createPromotionLayout(ViewStyle style) {
        return new PromotionMask(((PromotionFlow) promotion).getHost());
    }

    /**
     * Left empty so timed events, which the parent reports and then dismisses on, have no effect
     * here.
     */
    @Override
    public void onTimedEvent(long ctaId, String cta, long elapsedForeground) {

    }

    @Override
    public void onCtaClicked(CtaEvent event) {

        // Unlike the parent, a click only reports the action; the fragment stays until a bus event
        // removes it.
        if (listener != null) {
            listener.onPromotionAction(this, promotion, event.getCta(), event.getCtaId());
        }
    }

    @Override
    void addLayer(RelativeLayout root, ViewStyle style) {

        // Posting to the main looper runs the add after the current message, also when called off
        // the UI thread; the tag marks the root once content is in.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    addPromotionView(root, style);
                    root.setTag("WALKME_VIEW");
                } catch (Exception ex) {
                    SdkLog.error(ex.toString());
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onBusEvent(String key, final Bundle extras) {
        SdkLog.debug("onBroadcastEvent() called with key: %s", key);

        // Either key removes the fragment with a fade; every other key is ignored.
        if (key.equals("walkme.sdk.DESTROY_LAUNCHER_PROMOTION") || key.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
            dismiss(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Resets the static flag the parent has just set, so a launcher on screen does not make
        // isRunning() true.
        mIsRunning = false;
        EventBus.getInstance().register(this, "walkme.sdk.DESTROY_LAUNCHER_PROMOTION", "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");


        if (view == null) {
            return null;
        }

        ViewCompat.setTranslationZ(view, 0);

        return view;
    }
}
