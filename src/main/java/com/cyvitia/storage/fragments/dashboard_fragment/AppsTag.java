/*
 * Empty marker type that AppsPresenter implements and AppsFragmentRef stores.
 */
package com.cyvitia.storage.fragments.dashboard_fragment;

public interface AppsTag {

}
