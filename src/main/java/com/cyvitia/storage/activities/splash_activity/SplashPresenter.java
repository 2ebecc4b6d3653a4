package com.cyvitia.storage.activities.splash_activity;

import android.support.annotation.NonNull;

import com.cyvitia.storage.App;
import com.cyvitia.storage.mvp.ResettablePresenter;
import com.cyvitia.storage.util.Logger;
import com.cyvitia.storage.scanner.InstalledAppTracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Runs splash startup: installs the screen tracker on the app, then requests the Firebase instance
 * ID.
 */
public class SplashPresenter extends ResettablePresenter implements ProceedCallback {

    private SplashView view;
    private App app = App.getInstance();
    private TokenListener tokenListener;

    public SplashPresenter(SplashView view) {
        this.view = view;
        tokenListener = new TokenListener(this);
    }

    /**
     * The installed apps are loaded before the token request, so the tracker exists whatever the
     * token outcome.
     */
    public void start() {
        loadInstalledApps();
        fetchFirebaseToken();
    }


    public void loadInstalledApps() {
        InstalledAppTracker applicationTracker = new InstalledAppTracker(app.getApplicationContext());
        applicationTracker.start();
        app.setInstalledAppTracker(applicationTracker);
    }

    /**
     * Until reset, each path ends in exactly one view callback: success through tokenListener, and
     * failure, an empty result or a thrown exception through onAuthFailure.
     */
    public void fetchFirebaseToken() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A reset presenter belongs to a destroyed splash: nothing is left to call.
                        if (tokenListener == null) return;
                        if (!task.isSuccessful()) {
                            Logger.warning("janedoe", "getInstanceId failed", task.getException());
                            view.onAuthFailure();
                            return;
                        } else if (task != null && task.getResult() != null && task.getResult().getToken() != null) {
                            String token = task.getResult().getToken();
                            tokenListener.onToken(token);
                        } else {
                            view.onAuthFailure();
                        }
                    }
                });
        } catch (Exception e) {
            view.onAuthFailure();
        }
    }

    @Override
    public void onProceed() {
        view.onAuthSuccess();
    }

    public TokenListener getTokenListener() {
        return tokenListener;
    }

    /**
     * After reset, getTokenListener returns null; callers must check for it.
     */
    @Override
    protected void reset() {
        tokenListener = null;
    }
}
