/*
 * Empty interface, implemented by MediaPresenter and MediaViewWrapper, that declares no methods.
 */
package com.cyvitia.storage.fragments.media_fragment;

public interface MediaPresenterApi {

}
