/*
 * Holds a HomeCallback on top of HandlerHolder; it adds no behaviour of its own.
 */
package com.cyvitia.storage.fragments.home_fragment;

import com.cyvitia.storage.mvp.HandlerHolder;

public class HomeTaskRunner extends HandlerHolder {

    private HomeCallback presenter;

    public HomeTaskRunner(HomeCallback callback) {
        this.presenter = callback;
    }

}
