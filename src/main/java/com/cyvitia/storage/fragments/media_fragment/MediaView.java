/*
 * Callbacks MediaPresenter uses to drive MediaFragment: the list, the title, the delete-button
 * state, progress and error display, and writing freed sizes back into the scan result, by
 * position for a top-level item or by position plus child index.
 */
package com.cyvitia.storage.fragments.media_fragment;

import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.mvp.PresenterHost;
import com.cyvitia.storage.ui.list.file.FileListAdapter;

import java.util.ArrayList;

public interface MediaView extends PresenterHost {

  void showAdapter(FileListAdapter adapter);

  void onFilesLoaded(ArrayList<MyFile> files);

  void showTitle(String title);

  void enableDeleteButton(long totalSize);

  void disableDeleteButton();


  void updateSubItem(final int clearPos, final int clearSubPos, final long size);

  void updateItem(final int clearPos, final long size);

  void showProgress();

  void hideProgress();

  void showError();

}
