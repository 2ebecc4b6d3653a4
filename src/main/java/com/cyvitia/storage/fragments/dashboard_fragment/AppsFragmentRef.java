/*
 * Holds an AppsTag reference; AppsPresenter creates one pointing at itself.
 */
package com.cyvitia.storage.fragments.dashboard_fragment;

public class AppsFragmentRef {

    private AppsTag presenterRef;

    public AppsFragmentRef(AppsTag presenter) {
        presenterRef = presenter;
    }
}
