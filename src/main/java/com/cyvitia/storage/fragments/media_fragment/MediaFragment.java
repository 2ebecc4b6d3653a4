/*
 * Shows the files of one scanned item and lets the user select, sort and delete them, then writes
 * the freed size back into the scan result that MainActivity holds. restoreState tracks the
 * screen, builds the speed-dial menu and then passes the "ClearAppPos", "ClearAppPosSub" and
 * "SubsKey" arguments to MediaPresenter.setTarget, which fills the list. The presenter calls back
 * through the MediaView methods to show the list, title, progress dialog and delete-button state,
 * and after a delete it calls updateItem or updateSubItem. Speed-dial actions forward sorting and
 * the select toggle to the presenter, and onDetach disposes the presenter's most recent background
 * job.
 */
package com.cyvitia.storage.fragments.media_fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.dialogs.CleanProgressDialog;
import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.models.apps_models.AppsModel;
import com.cyvitia.storage.models.apps_models.DirModel;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;
import com.cyvitia.storage.ui.list.file.FileListAdapter;
import com.cyvitia.storage.ui.listeners.file.FileActionListener;
import com.cyvitia.storage.util.Logger;
import com.cyvitia.storage.scan.result.ScanResult;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

/**
 * 媒体文件页面
 */

public class MediaFragment extends BaseFragment implements FileActionListener, MediaView {

  /**
   * Created in createPresenter; every user action checks isPresenterReady before reaching it.
   */
  private MediaPresenter presenter;

  /**
   * Kept so that showProgress can skip creating a second dialog while one is still showing.
   */
  private CleanProgressDialog progressDialog;
  private RecyclerView recyclerView;
  private SpeedDialView speedDial;


  /**
   * A SpeedDialView used as a single delete button. Its alpha only signals whether anything is
   * selected; presses still reach the listener either way.
   */
  private SpeedDialView deleteButton;
  private AutofitTextView mediaPageText;
  private App app;


  /**
   * Captures the App instance used for every trackScreen and trackEvent call in this fragment.
   */
  public MediaFragment() {
    this.app = App.getInstance();
  }


  @Override
  protected int getLayoutId() {
    return R.layout.fragment_media;
  }

  @Override
  protected void cancelPending() {

  }

  /**
   * The adapter gets this fragment as its FileActionListener, so row clicks reach onFileClicked.
   * The adapter must be set before loadClearTarget reaches setTarget, because refreshFiles calls
   * adapter.setFiles.
   */
  @Override
  public void createPresenter() {
    presenter = new MediaPresenter(this);
    presenter.setAdapter(new FileListAdapter(this));
  }


  @Override
  protected void resetPresenter() {
  }

  @Override
  protected void clearPresenter() {

  }

  @Override
  protected boolean shouldReleaseResources() {
    return false;
  }


  @Override
  protected void setupViews() {
    // Every later method dereferences these fields, so they are null until this has run.
    recyclerView = rootView.findViewById(R.id.recMedia);
    speedDial = rootView.findViewById(R.id.speedDial);
    deleteButton = rootView.findViewById(R.id.delete);
    mediaPageText = rootView.findViewById(R.id.mediaPage);
  }

  @Override
  protected void setupTransitions() {
  }

  @Override
  protected void restoreState(Bundle savedInstanceState) {
    super.onViewReady();
    if (isAdded()) {
      app.trackScreen(rootView.getContext().getResources().getString(R.string.ga_screen_media_booster_files));
    }


    // The menu must exist before loadClearTarget. setTarget ends in updateSelectionState, whose
    // enable/disable callbacks replace the speed dial's action item at index 2.
    setupSpeedDial(savedInstanceState == null);
    loadClearTarget();

  }

  /**
   * The presenter reads file.isSelected() to decide whether to add or remove the position. The
   * file's flag must therefore already hold its new state when this is called.
   */
  @Override
  public void onFileClicked(int position, MyFile file) {
    if (isAdded()) {
      presenter.toggleFile(position, file);
    }

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Missing positions default to -1. For example, ClearAppPos 3 with no ClearAppPosSub gives (3,
   * -1), which after a delete leads the presenter to updateItem(3, …). getArguments() must be
   * non-null here.
   */
  private void loadClearTarget() {
    int pos = getArguments().getInt("ClearAppPos", -1);
    int subPos = getArguments().getInt("ClearAppPosSub", -1);

    // Without a MainModel under "SubsKey", the presenter gets no target and no list is shown.
    if (isAdded() && hasMainModelArg()) {
      MainModel model = getArguments().getParcelable("SubsKey");
      presenter.setTarget(pos, subPos, model);
    }
  }


  @Override
  public void onFilesLoaded(ArrayList<MyFile> files) {
  }

  @Override
  public void onFileChecked(MyFile file, boolean checked) {
  }

  @Override
  public void showAdapter(FileListAdapter adapter) {
    if (isAdded()) {
      recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
      recyclerView.setAdapter(adapter);
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    if (presenter != null && presenter.getDisposable() != null) {
      presenter.getDisposable().dispose();
    }
  }

  private boolean hasMainModelArg() {
    // Reads "SubsKey" twice and is true only when it holds a MainModel; the instanceof test is
    // false for null anyway.
    return isAdded() && getArguments().getParcelable("SubsKey") != null && getArguments().getParcelable("SubsKey") instanceof MainModel;
  }

  @Override
  protected void setupListeners() {

    deleteButton.setOnChangeListener(new SpeedDialView.OnChangeListener() {
      @Override
      public void onToggleChanged(boolean open) {
        Logger.debug("delete", "del pressed");
      }

      @Override
      public boolean onMainActionSelected() {
        // The analytics event is sent only while files are selected. deleteSelected itself does
        // nothing when none are.
        if (isPresenterReady()) {
          if (presenter.isSelecting()) {
            app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_media_booster_files),
                    rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action),
                    rootView.getContext().getResources().getString(R.string.ga_category_delete_media_files), null);
          }
          presenter.deleteSelected();
        }
        return false;
      }
    });

  }

  @Override
  public void enableDeleteButton(long totalSize) {
    if (isAdded()) {
      deleteButton.setAlpha(1.0f);
      showSelectAll();
      Logger.debug("delete", "btn clickable");
    }
  }

  @Override
  public void disableDeleteButton() {
    if (isAdded()) {
      deleteButton.setAlpha(0.5f);
      showUnselectAll();
      Logger.debug("delete", "btn unclickable");
    }
  }

  /**
   * Replaces the third action item (index 2, the fab_select_unselect added last in
   * setupSpeedDial), so setupSpeedDial must have added all three items first. It also logs an
   * event named by the unselect_all string.
   */
  public void showUnselectAll() {
    if (isAdded()) {
      app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_media_booster_files),
              rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action),
              rootView.getContext().getResources().getString(R.string.unselect_all), null);
      speedDial.replaceActionItem(
              new SpeedDialActionItem.Builder(R.id.fab_select_unselect, R.drawable.ic_check_box)
                      .setFabBackgroundColor(ResourcesCompat.getColor(rootView.getContext().getResources(),
                              R.color.brush_color_dark, rootView.getContext().getTheme()))
                      .setLabel(R.string.select_all)
                      .create(), 2
      );
    }
  }

  /**
   * Mirror of showUnselectAll: same index 2 and id, but with the blank-box icon, the unselect_all
   * label and the select-all analytics category.
   */
  public void showSelectAll() {
    if (isAdded()) {
      app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_media_booster_files),
              rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action),
              rootView.getContext().getResources().getString(R.string.ga_category_select_all_media_files), null);
      speedDial.replaceActionItem(
              new SpeedDialActionItem.Builder(R.id.fab_select_unselect, R.drawable.ic_check_box_outline_blank)
                      .setFabBackgroundColor(ResourcesCompat.getColor(rootView.getContext().getResources(), R.color.brush_color_dark, rootView.getContext().getTheme()))
                      .setLabel(R.string.unselect_all)
                      .create(), 2
      );
    }
  }

  @Override
  public void showTitle(String title) {
    if (isAdded()) {
      mediaPageText.setText(title);
    }
  }

  @Override
  public void updateSubItem(final int clearPos, final int clearSubPos, final long size) {


    // This mutates the scan result held by MainActivity. clearPos must index its items and
    // clearSubPos that item's children (a DirModel's or an app entry's folders).
    ScanResult result = MainActivity.from(rootView.getContext()).getPresenter().getScanResult();
    ArrayList<MainModel> items = result.getItems();
    MainModel model = items.get(clearPos);
    // A DirModel entry is treated as a folder holding child models; the cleaned child sits at
    // clearSubPos.
    if (model instanceof DirModel) {

      DirModel subItemModel = ((DirModel) model);

      // The parent folder and its cleaned child each drop by the same freed size. For example,
      // freeing 150 lowers both the DirModel entry and the presenter's model by 150.
      subItemModel.reduceSize(size);

      ArrayList<MainModel> subModels = subItemModel.getChildren();

      // The child slot is replaced by the presenter's model, which holds the surviving files,
      // before that model is reduced.
      subModels.set(clearSubPos, presenter.getMainModel());
      subModels.get(clearSubPos).reduceSize(size);

      // Children, item and items are written back through setters, so the change holds even if a
      // getter returns a copy.
      subItemModel.setChildren(subModels);
      items.set(clearPos, subItemModel);
      result.setItems(items);
      MainActivity.from(rootView.getContext()).getPresenter().getScanResult().setItems(items);

    } else if (model instanceof AppsModel) {
      // An app entry and the folder of it that was cleaned each drop once.
      model.reduceSize(size);
      ((AppsModel) model).getFolders().set(clearSubPos, presenter.getMainModel());
      presenter.getMainModel().reduceSize(size);
    }
  }

  @Override
  public void updateItem(final int clearPos, final long size) {

    // Only a top-level item is touched here; clearPos must be a valid index into the scan result's
    // items.
    ArrayList<MainModel> items = MainActivity.from(rootView.getContext()).getPresenter().getScanResult().getItems();

    // The old entry is reduced first and then replaced by the presenter's model. The reduction
    // therefore lands on the object that was there before the replacement.
    items.get(clearPos).reduceSize(size);
    items.set(clearPos, presenter.getMainModel());

  }

  @Override
  public void showError() {
    // Reached when the presenter has no clear position after a delete, so the freed size is not
    // written anywhere.
    Toast.makeText(rootView.getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void showProgress() {
    // Every background job in the presenter calls this on subscribe; the check keeps overlapping
    // jobs from stacking dialogs. The host context must be a MainActivity for the cast.
    if (isAdded() && (progressDialog == null || !progressDialog.isShowing())) {
      progressDialog = new CleanProgressDialog((MainActivity) rootView.getContext());
      progressDialog.show();
    }
  }

  @Override
  public void hideProgress() {
    // Calling this when no dialog is showing does nothing, so each job's success and error paths
    // can both call it.
    if (isAdded() && progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }


  private void setupSpeedDial(boolean firstSetup) {
    // Items are added in a fixed order: size sort, date sort, then the select toggle at index 2,
    // which showSelectAll and showUnselectAll replace.
    speedDial.addActionItem(
            new SpeedDialActionItem.Builder(R.id.fab_sort_size, R.drawable.ic_data_usage)
                    .setFabBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.brush_color))
                    .setLabel(R.string.sort_by_file_size)
                    .create()
    );
    speedDial.addActionItem(
            new SpeedDialActionItem.Builder(R.id.fab_sort_date, R.drawable.ic_event_note)
                    .setFabBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.brush_color))
                    .setLabel(R.string.sort_by_date)
                    .create()
    );
    // The toggle starts without a label; it gets one the first time the presenter enables or
    // disables the delete button.
    speedDial.addActionItem(
            new SpeedDialActionItem.Builder(R.id.fab_select_unselect, R.drawable.ic_check_box_outline_blank)
                    .setFabBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.brush_color))
                    .create()
    );
    speedDial.setOnChangeListener(new SpeedDialView.OnChangeListener() {
      @Override
      public void onToggleChanged(boolean open) {
      }

      @Override
      public boolean onMainActionSelected() {
        return false;
      }
    });
    // Each action is ignored when the fragment is detached or the presenter is missing, but every
    // id, including unknown ones, returns true.
    speedDial.setOnActionSelectedListener(new SpeedDialView.OnActionSelectedListener() {
      @Override
      public boolean onActionSelected(SpeedDialActionItem actionItem) {
        switch (actionItem.getId()) {
          case R.id.fab_sort_size:
            if (isPresenterReady()) {
              app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_media_booster_files),
                      rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action),
                      rootView.getContext().getResources().getString(R.string.ga_category_sort_by_size_media_files), null);
              presenter.sortBySize();
              speedDial.close();
            }
            return true;
          case R.id.fab_sort_date:
            if (isPresenterReady()) {
              app.trackEvent(rootView.getContext().getResources().getString(R.string.ga_screen_media_booster_files),
                      rootView.getContext().getResources().getString(R.string.ga_ev_cat_user_action),
                      rootView.getContext().getResources().getString(R.string.ga_category_sort_by_date_media_files), null);
              presenter.sortByDate();
              speedDial.close();
            }
            return true;
          // toggleSelection chooses select-all or deselect-all from the presenter's current
          // selecting flag.
          case R.id.fab_select_unselect:
            if (isPresenterReady()) {
              presenter.toggleSelection();
              speedDial.close();
            }
            return true;
          default:
            return true;
        }
      }
    });
  }

  private boolean isPresenterReady() {
    return isAdded() && presenter != null;
  }
}
