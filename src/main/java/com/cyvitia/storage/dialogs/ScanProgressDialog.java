/*
 * Progress dialog that starts the "scanAnim" Lottie animation each time it appears, cancels it on
 * stop and ignores back presses.
 */
package com.cyvitia.storage.dialogs;

import android.app.Activity;

import com.airbnb.lottie.LottieAnimationView;
import com.cyvitia.storage.R;
import com.cyvitia.storage.ui.dialog.BaseDialog;
import com.cyvitia.storage.util.LottieHelper;

public class ScanProgressDialog extends BaseDialog {

    private LottieAnimationView animationView;
    public Activity activity;

    public ScanProgressDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looks the view up when onStart comes before initViews has assigned it.
        if (animationView == null) {
            animationView = findViewById(R.id.animationView);
        }
        // If getAnimation() returns an object, the view is played again instead of loading the
        // named animation through LottieHelper.
        if (animationView.getAnimation() != null) {
            animationView.playAnimation();
        } else {
            LottieHelper.loadAnimation(animationView, "scanAnim", true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels only a running animation; the null check covers a stop without an earlier start.
        if (animationView != null && animationView.isAnimating()) {
            animationView.cancelAnimation();
        }
    }

    @Override
    protected void initViews() {
        animationView = findViewById(R.id.animationView);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setupListeners() {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_scan_progress_bar;
    }

    @Override
    public void onBackPressed() {

    }
}
