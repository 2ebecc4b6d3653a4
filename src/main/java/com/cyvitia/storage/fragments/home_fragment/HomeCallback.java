/*
 * Empty interface HomePresenter implements so HomeTaskRunner can hold it.
 */
package com.cyvitia.storage.fragments.home_fragment;

public interface HomeCallback {
}
