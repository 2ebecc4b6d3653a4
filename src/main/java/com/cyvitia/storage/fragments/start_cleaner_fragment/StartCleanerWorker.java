/*
 * HandlerHolder for the start screen that keeps the presenter as its callback;
 * StartCleanerFragment.cancelPending calls its cancelCallbacks.
 */
package com.cyvitia.storage.fragments.start_cleaner_fragment;

import com.cyvitia.storage.mvp.HandlerHolder;

public class StartCleanerWorker extends HandlerHolder {
    private StartCleanerCallback callback;

    public StartCleanerWorker(StartCleanerCallback callback) {
        this.callback = callback;
    }
}
