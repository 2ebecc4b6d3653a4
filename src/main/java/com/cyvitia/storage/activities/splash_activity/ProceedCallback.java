/*
 * Callback TokenListener fires after a token arrives; SplashPresenter implements it.
 */
package com.cyvitia.storage.activities.splash_activity;

public interface ProceedCallback {
    void onProceed();
}
