/*
 * Back handler that MainPresenter creates with itself as the contract; cancelCallbacks comes from
 * HandlerHolder.
 */
package com.cyvitia.storage.activities.main_activity;

import com.cyvitia.storage.mvp.HandlerHolder;

public class MainBackHandler extends HandlerHolder {

    private MainContract contract;

    public MainBackHandler(MainContract contract) {
        this.contract = contract;
    }


}
