/*
 * Implemented by screens that build their presenter in createPresenter.
 */
package com.cyvitia.storage.mvp;

public interface PresenterHost {
    void createPresenter();
}
