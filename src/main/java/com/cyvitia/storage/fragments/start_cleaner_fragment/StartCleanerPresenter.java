/*
 * Presenter for the start screen; it creates its own StartCleanerWorker in the constructor and
 * exposes it to the fragment for cancelling pending callbacks.
 */
package com.cyvitia.storage.fragments.start_cleaner_fragment;

import com.cyvitia.storage.mvp.ResettablePresenter;

public class StartCleanerPresenter extends ResettablePresenter implements StartCleanerCallback {
    private StartCleanerView view;
    private StartCleanerWorker worker;

    public StartCleanerPresenter(StartCleanerView view) {
        this.view = view;
        worker = new StartCleanerWorker(this);
    }

    public StartCleanerWorker getWorker() {
        return worker;
    }

    @Override protected void reset() {
        // After reset getWorker returns null, which StartCleanerFragment.cancelPending checks
        // before using it.
        worker = null;
    }
}
