/*
 * Token fetch outcome; SplashActivity schedules its permission step on both.
 */
package com.cyvitia.storage.activities.splash_activity;

import com.cyvitia.storage.mvp.PresenterHost;

public interface SplashView extends PresenterHost {
    void onAuthSuccess();

    void onAuthFailure();
}
