package com.cyvitia.storage.fragments.storage_fragment;

import com.cyvitia.storage.mvp.PresenterHost;
import com.cyvitia.storage.ui.list.StorageListAdapter;
import com.cyvitia.storage.scan.internal.StorageUsage;

/**
 * The presenter also passes InternalStorage to the show*Data methods, so it must be assignable to
 * StorageUsage.
 */
public interface StorageView extends PresenterHost {
  void showMessage(String text);

  void showPrimaryData(StorageUsage stats);

  void showSecondaryData(StorageUsage stats);

  void showTertiaryData(StorageUsage stats);

  void setAdapter(StorageListAdapter adapter);

  void showLoading();

  void showEmpty();

  void showDeleteDone();

  void showContent();

  void showWelcome();

  void showAllSelected(boolean allSelected);
}
