/*
 * Shows the sub-items of a model passed in the fragment arguments as a three-column grid and opens
 * the media screen when one is clicked. When the view is ready, it reads the selected position and
 * the model from the arguments; the presenter fills the adapter and calls showList back to bind
 * it. A click logs an analytics event and navigates with a MediaKey, passing on the parent
 * position, the clicked position and the model. Most lifecycle hooks are left empty.
 */
package com.cyvitia.storage.fragments.sub_categories_fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.fragments.media_fragment.key.MediaKey;
import com.cyvitia.storage.models.apps_models.AppsModel;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;
import com.cyvitia.storage.ui.appclean.AppCleanAdapter;
import com.cyvitia.storage.ui.appclean.AppCleanListener;
import com.cyvitia.storage.util.Logger;

public class SubCategoriesFragment extends BaseFragment implements AppCleanListener, SubCategoriesView {

  private RecyclerView recyclerView;
  private SubCategoriesPresenter presenter;
  /**
   * Shared application instance, used here for screen-view and event analytics.
   */
  private App app = App.getInstance();

  @Override protected void cancelPending() {
  }

  @Override protected void setupViews() {
    recyclerView = rootView.findViewById(R.id.appsList);

  }

  @Override public void createPresenter() {
    presenter = new SubCategoriesPresenter(this);
    // The adapter is attached right after the presenter is created, because loadSubItems writes
    // into it without a null check.
    presenter.setAdapter(new AppCleanAdapter(rootView.getContext(), this));
  }

  @Override protected void setupTransitions() {

  }

  @Override protected void setupListeners() {

  }

  @Override public void onAppClicked(int position, AppsModel app) {

  }

  @Override public void onDownloadClicked(int position, MainModel model) {

  }

  @Override protected void onViewReady() {
    super.onViewReady();
    app.sendScreenView(getClass().getName());
    // Runs each time the view becomes ready, so the list is rebuilt from the arguments every time.
    restoreSelection();
  }

  @Override protected void resetPresenter() {

  }

  @Override protected void clearPresenter() {

  }

  private void restoreSelection() {
    if (isAdded()) {
      // A missing position falls back to -1, which makes the presenter skip loading.
      int selection = getArguments().getInt("ClearAppPos", -1);
      MainModel model = getArguments().getParcelable("SubsKey");
      // Without a model, nothing is loaded and the grid stays empty.
      if (model != null) {
        presenter.loadSubItems(selection, model);
      }
    }
  }

  @Override protected int getLayoutId() {
    return R.layout.apps_fragment;
  }

  @Override protected boolean shouldReleaseResources() {
    return false;
  }

  @Override public void showList() {
    // The guards stop a late callback from binding after the fragment is detached or before its
    // views and adapter exist.
    if (isAdded() && presenter != null && presenter.getAdapter() != null && recyclerView != null) {
      GridLayoutManager layoutManager = new GridLayoutManager(rootView.getContext(), 3);
      recyclerView.setLayoutManager(layoutManager);
      recyclerView.setAdapter(presenter.getAdapter());
    }
  }

  @Override public void onItemClicked(int position, MainModel model) {
    Logger.debug("test", "model: " + model.toString());
    if (isAdded() && presenter != null) {
      // The event label is the click action string, a space, and the clicked model's name.
      app.sendEvent(rootView.getContext()
              .getResources()
              .getString(R.string.ga_screen_media_booster_sub),
          rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action),
          rootView.getContext()
              .getResources()
              .getString(R.string.ga_user_action_click_media_booster_sub_action) +
              " " +
              model.getName(), null);
      MediaKey key = MediaKey.create();
      Bundle args = new Bundle();
      // The parent position comes from the presenter, which stored it in loadSubItems.
      args.putInt("ClearAppPos", presenter.getSelectedPosition());
      args.putInt("ClearAppPosSub", position);
      args.putParcelable("SubsKey", model);
      // The arguments are set on the fragment the key creates, and navigation then goes by the
      // key.
      BaseFragment fragment = key.createFragment();
      fragment.setArguments(args);
      MainActivity.from(rootView.getContext()).goTo(key);
    }
  }
}
