/*
 * Callback the sub-categories presenter uses to ask its host to bind the filled adapter.
 */
package com.cyvitia.storage.fragments.sub_categories_fragment;

import com.cyvitia.storage.mvp.PresenterHost;

public interface SubCategoriesView extends PresenterHost {
  void showList();
}
