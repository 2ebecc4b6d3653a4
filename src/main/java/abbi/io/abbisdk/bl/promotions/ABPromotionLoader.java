/*
 * Posts the work to the main looper, where it looks up the current activity, builds the campaign's
 * fragment and adds it over the content view, then reports the fragment back. The outcome reaches
 * the caller only through the callback: onPromotionReady once the fragment is attached, or
 * onLoadFailed when there is no usable activity, no campaign, or an exception.
 */
package abbi.io.abbisdk.bl.promotions;

import abbi.io.abbisdk.ConfigManager;
import abbi.io.abbisdk.PromotionFragment;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Puts a campaign on the current activity: makes its fragment and adds it over the content, tagged
 * as a launcher or as a promotion/walkthrough, on the main thread.
 */
public class ABPromotionLoader {

    public static final String WALKME_FRAGMENT_LAUNCHER = "WALKME_FRAGMENT_LAUNCHER";
    public static final String WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH = "WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH";

    public interface LoaderCallback {
        void onLoadFailed();

        void onPromotionReady(PromotionFragment fragment, WMPromotionObject promotion);
    }

    public static void showPromotionIfPossible(final WMPromotionObject promotion, final LoaderCallback callback) {
        // The Handler is bound to the main looper, so fragment work runs on the UI thread whatever
        // thread calls this, and the call itself returns at once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity activity = ConfigManager.getInstance().getCurrentActivity();
                // A null or finishing activity cannot host the fragment, so this fails before
                // touching its fragment manager. The callback is called without a null check here
                // and below, so callers must pass one.
                if (activity == null || activity.isFinishing() || promotion == null) {
                    callback.onLoadFailed();
                    return;
                }
                try {
                    PromotionFragment fragment = PromotionFragment.create(promotion);
                    String tag = promotion.isLauncher() ? WALKME_FRAGMENT_LAUNCHER : WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH;
                    activity.getFragmentManager().beginTransaction()
                            .add(android.R.id.content, fragment, tag)
                            .commitAllowingStateLoss();
                    // Runs the commit now instead of on a later main-loop pass, so the fragment is
                    // already attached when onPromotionReady hands it over.
                    activity.getFragmentManager().executePendingTransactions();
                    callback.onPromotionReady(fragment, promotion);
                } catch (Exception e) {
                    // The campaign is known to be non-null here, since the null case returned
                    // earlier, so its id can be logged.
                    SdkLog.error("Failed to show promotion %d: %s", promotion.getPromotionId(), e.getMessage());
                    callback.onLoadFailed();
                }
            }
        });
    }
}
