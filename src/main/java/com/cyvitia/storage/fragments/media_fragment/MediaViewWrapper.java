/*
 * Holds the MediaPresenterApi passed at construction and adds no behavior of its own.
 */
package com.cyvitia.storage.fragments.media_fragment;

public class MediaViewWrapper implements MediaPresenterApi {
  private MediaPresenterApi presenter;

  public MediaViewWrapper(MediaPresenterApi mediaPresenterApi) {
    this.presenter = mediaPresenterApi;
  }
}
