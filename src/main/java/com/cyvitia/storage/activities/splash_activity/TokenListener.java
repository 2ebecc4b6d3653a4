/*
 * Receives the Firebase token and, without using it, tells its ProceedCallback to proceed; the
 * inherited handler lets hosts cancel queued callbacks.
 */
package com.cyvitia.storage.activities.splash_activity;

import com.cyvitia.storage.mvp.HandlerHolder;

public class TokenListener extends HandlerHolder {

    private ProceedCallback listener;

    public TokenListener(ProceedCallback listener) {
        this.listener = listener;
    }

    public void onToken(String token) {
        listener.onProceed();
    }
}
