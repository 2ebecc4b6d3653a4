package com.cyvitia.storage.fragments.sub_categories_fragment;

import com.cyvitia.storage.models.apps_models.AppsModel;
import com.cyvitia.storage.models.apps_models.DirModel;
import com.cyvitia.storage.models.apps_models.DownLoadModel;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;
import com.cyvitia.storage.mvp.ResettablePresenter;
import com.cyvitia.storage.ui.appclean.AppCleanAdapter;

import java.util.ArrayList;

public class SubCategoriesPresenter extends ResettablePresenter {
  private SubCategoriesView view;
  private AppCleanAdapter adapter;

  private int selectedPosition;

  public SubCategoriesPresenter(SubCategoriesView view) {
    this.view = view;
  }

  @Override protected void reset() {

  }


  /**
   * The condition amounts to selection != -1, so only the -1 default skips loading. A DirModel
   * shows its children and an app entry its folders; a DownLoadModel or any other type shows an
   * empty list. The adapter must already be set.
   */
  public void loadSubItems(int selection, MainModel model) {
    selectedPosition = selection;
    ArrayList<MainModel> items = new ArrayList<>();
    if (selection != -1 || selection >= 0) {
      if (model instanceof DirModel) {
        items = ((DirModel) model).getChildren();
      } else if (model instanceof AppsModel) {
        items = ((AppsModel) model).getFolders();
      } else if (model instanceof DownLoadModel) {

      }
      adapter.setItems(items);
      view.showList();
    }
  }

  public AppCleanAdapter getAdapter() {
    return adapter;
  }

  public void setAdapter(AppCleanAdapter adapter) {
    this.adapter = adapter;
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }
}
