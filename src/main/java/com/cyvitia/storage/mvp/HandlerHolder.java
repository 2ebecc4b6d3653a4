/*
 * Base that owns a Handler bound to the constructing thread's looper; cancelCallbacks removes
 * everything queued on it.
 */
package com.cyvitia.storage.mvp;

import android.os.Handler;

public abstract class HandlerHolder {

    protected Handler handler;


    public HandlerHolder() {
        handler = new Handler();
    }

    public void cancelCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
