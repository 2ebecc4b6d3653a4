/*
 * Shows the junk-cleaning screen: an app list fed by StorageListAdapter, an internal and external
 * tab pair, a select-all toggle and a clean button whose label shows the selected size.
 * StoragePresenter does the work and reports back through the StorageView methods here; loading,
 * empty, content and delete-done notices are passed on to App. In onViewReady the screen hides the
 * external tab, then either reuses the AppsCollector held by MainActivity's presenter or asks its
 * own presenter to load data. Each time primary data is shown, the presenter's storage data is
 * copied back to MainActivity's presenter. The adapter's onDataLoaded feeds the items and their
 * total size into the presenter.
 */
package com.cyvitia.storage.fragments.storage_fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.fragments.home_fragment.key.HomeKey;
import com.cyvitia.storage.models.data_models.CleanDataModel;
import com.cyvitia.storage.ui.list.StorageListAdapter;
import com.cyvitia.storage.ui.listeners.DataListener;
import com.cyvitia.storage.util.CrashReporter;
import com.cyvitia.storage.util.Logger;
import com.cyvitia.storage.scan.internal.AppsCollector;
import com.cyvitia.storage.scan.internal.StorageUsage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class StorageFragment extends BaseFragment implements DataListener, StorageView {
  
  private TextView internalButton;
  private TextView externalButton;
  private View internalLine;
  private View externalLine;
  private ToggleButton selectAllToggle;
  private TextView selectAllText;
  private RecyclerView appList;
  private Button cleanButton;
  
  private StoragePresenter presenter;
  private App app = App.getInstance();

  /**
   * Tree URI returned to onActivityResult; it is set only there.
   */
  private Uri selectedUri;
  
  @Override
  protected void setupViews() {
    
    internalButton = rootView.findViewById(R.id.internalBtn);
    externalButton = rootView.findViewById(R.id.externalBtn);
    internalLine = rootView.findViewById(R.id.internalLine);
    externalLine = rootView.findViewById(R.id.externalLine);
    selectAllToggle = rootView.findViewById(R.id.selectAll);
    selectAllText = rootView.findViewById(R.id.selectAllTxt);
    appList = rootView.findViewById(R.id.listOfApps);
    cleanButton = rootView.findViewById(R.id.btnClean);
  }
  
  @Override
  public void createPresenter() {
    presenter = new StoragePresenter(this);
    // The adapter receives this fragment as its DataListener, so its onDataLoaded calls reach the
    // presenter created on the line above.
    presenter.setAdapter(new StorageListAdapter(rootView.getContext(), this));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);

    // Only a successful result for request code 44551 is handled; every result has already been
    // passed to the base class above.
    if (requestCode == 44551 && resultCode == Activity.RESULT_OK) {
      selectedUri = resultData.getData();

      // DocumentFile.fromTreeUri wraps the returned tree, and each direct child's name and length
      // in bytes is logged.
      DocumentFile rootDocument = DocumentFile.fromTreeUri(rootView.getContext(), selectedUri);
      for (DocumentFile file: rootDocument.listFiles()) {
        Logger.debug("FRAG", "Found file " + file.getName() + " with size " + file.length());
      }

      // A text/plain document is created in that tree and a fixed string is written to it; the
      // stream is closed in finally, and any IOException goes to CrashReporter.
      DocumentFile newFile = rootDocument.createFile("text/plain", "My Novel");

      OutputStream out = null;
      try {
        out = rootView.getContext().getContentResolver().openOutputStream(newFile.getUri());
        out.write("A long time ago...".getBytes());
      } catch (IOException e) {
        e.printStackTrace();
        CrashReporter.logException(e);
      } finally {
        try {
          if (out != null) out.close();
        } catch (IOException e) {
          CrashReporter.logException(e);
        }
      }
    }
  }

  @Override
  protected void onViewReady() {
    app.trackScreen(rootView.getContext().getResources().getString(R.string.ga_screen_junk_cleaner));
    // The external tab is hidden before data is refreshed, so only the internal tab is ever
    // visible on this screen.
    hideTabs();
    refreshState();
  }
  
  @Override
  protected void setupListeners() {
    internalButton.setOnClickListener(v -> onInternalTabClicked(v));
    externalButton.setOnClickListener(v -> onExternalTabClicked(v));
    cleanButton.setOnClickListener(v -> onCleanClicked(v));
    
    selectAllToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The presenter is null after clearPresenter, and a toggle change at that point is
        // ignored; otherwise the sizes are recomputed for the new checked state.
        if (isAdded() && presenter != null) {
          presenter.computeSizes(isChecked);
        }
      }
    });

    selectAllText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (isAdded()) {
          // toggle() flips the checked state, which also fires the listener above; the new state
          // is then passed to computeSizes here as well.
          selectAllToggle.toggle();
          if (presenter != null) {
            presenter.computeSizes(selectAllToggle.isChecked());
          }
        }
      }
    });
  }
  
  private void onInternalTabClicked(View v) {
    // Only a switch from snapshot mode to main mode does anything; the switch logs an analytics
    // event and shows main data.
    if (isAdded() && !presenter.isMainMode()) {
      app.trackEvent(rootView.getResources().getString(R.string.ga_screen_junk_cleaner), rootView.getResources().getString(R.string.ga_ev_cat_user_action), rootView.getResources().getString(R.string.ga_user_action_click_clean_junk), null);
      presenter.showMainData();
    }
  }

  private void onExternalTabClicked(View v) {
    // Only acts while in main mode, switching to snapshot data.
    if (isAdded() && presenter.isMainMode()) {
      presenter.showSnapshotData();
    }
  }

  private void onCleanClicked(View v) {
    // Cleaning starts only when the selected total is above zero, the same rule showMessage uses
    // to dim the button.
    if (isAdded() && presenter.getTotalSize() > 0L) {
      presenter.deleteSelectedFiles();
    }
  }
   
  @Override
  protected void cancelPending() {
  }

  // Highlights the tab that matches the presenter's current mode.
  private void updateTabColors() {
    if (isAdded()) {
      // The active tab gets the dark brush colour for text and underline; the other tab gets black
      // text and a transparent underline.
      if (presenter.isMainMode()) {
        internalButton.setTextColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.brush_color_dark));
        internalLine.setBackgroundColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.brush_color_dark));
        externalButton.setTextColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.black));
        externalLine.setBackgroundColor(Color.TRANSPARENT);
      } else {
        externalButton.setTextColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.brush_color_dark));
        externalLine.setBackgroundColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.brush_color_dark));
        internalButton.setTextColor(ContextCompat.getColor((MainActivity) rootView.getContext(), R.color.black));
        internalLine.setBackgroundColor(Color.TRANSPARENT);
      }
    }
  }
    
  @Override protected int getLayoutId() {
    return R.layout.storage_fragment;
  }
  
  @Override
  protected void resetPresenter() {
    presenter.reset();
  }
  
  @Override protected void clearPresenter() {
    presenter = null;
  }

  @Override
  protected boolean shouldReleaseResources() {
    // The presenter's disposable, if there is one, is disposed before the base class releases
    // resources; both the presenter and the disposable may be null here.
    if (presenter != null && presenter.getDisposable() != null) {
      presenter.getDisposable().dispose();
    }
    return true;
  }

  @Override
  protected void setupTransitions() {
  
  }

  // Loads fresh data when the activity has no collected apps yet, otherwise reuses them.
  private void refreshState() {
    AppsCollector collector = MainActivity.from(rootView.getContext()).getPresenter().getAppsCollector();
    // With the fragment attached and no collector on MainActivity's presenter, fresh data is
    // loaded; otherwise the collector's apps model decides the next step.
    if (isAdded() && MainActivity.from(rootView.getContext()).getPresenter() != null && collector == null) {
      presenter.loadStorageData(false);
    } else {
      // With no models collected, the collector is still stored and applyStorageData runs on it;
      // with models present, showMainData displays them.
      if (collector.getAppsModel().getModels() == null || collector.getAppsModel().getModels().isEmpty()) {
        presenter.setStorageData(MainActivity.from(rootView.getContext()).getPresenter().getAppsCollector());
        presenter.applyStorageData(presenter.getStorageData());
      } else {
        presenter.setStorageData(MainActivity.from(rootView.getContext()).getPresenter().getAppsCollector());
        presenter.showMainData();
      }
    }
  }

  public void hideTabs() {
    // The check is false once both views are GONE, so later calls change nothing; the external
    // button is also made unclickable.
    if (externalButton.getVisibility() == View.VISIBLE || externalLine.getVisibility() == View.VISIBLE) {
      externalButton.setVisibility(View.GONE);
      externalLine.setVisibility(View.GONE);
      externalButton.setClickable(false);
    }
  }

  @Override
  public void showPrimaryData(StorageUsage stats) {
    // Tab colours are updated before the selection is copied to the activity.
    updateTabColors();

    publishSelection();
  }

  @Override
  public void showSecondaryData(StorageUsage stats) {
  }

  @Override
  public void showTertiaryData(StorageUsage stats) {
  }

  private void publishSelection() {
    if (isAdded()) {
      // Copies this screen's storage data to MainActivity's presenter, but only while attached.
      MainActivity.from(rootView.getContext()).getPresenter().setStorageData(presenter.getStorageData());
    }
  }

  @Override
  public void setAdapter(StorageListAdapter adapter) {
    if (isAdded()) {
      appList.invalidate();
      // A new LinearLayoutManager is set each time an adapter is attached.
      appList.setLayoutManager(new LinearLayoutManager((MainActivity) rootView.getContext()));
      appList.setAdapter(adapter);
    }
  }

  @Override
  public void showMessage(String size) {
    if (isAdded()) {
      // A total of zero or less dims the button to half opacity and a positive total shows it
      // fully; the size text is filled into R.string.clean.
      if (presenter.getTotalSize() <= 0L) {
        cleanButton.setAlpha(0.5f);
      } else {
        cleanButton.setAlpha(1.0f);
      }

      cleanButton.setText(rootView.getContext().getResources().getString(R.string.clean, size));
    }
  }

  @Override
  public void showWelcome() {
    if (isAdded()) {
      // Navigation history is replaced with the home screen's key.
      MainActivity.from(rootView.getContext()).replaceHistory(HomeKey.create());
    }
  }

  @Override
  public void showAllSelected(boolean allSelected) {
    // A true value makes the label offer to unselect all, and false makes it offer to select all.
    if (allSelected) {
      selectAllText.setText(R.string.unselect_all);
    } else {
      selectAllText.setText(R.string.select_all);
    }
  }

  @Override
  public void onDataLoaded(ArrayList<CleanDataModel> validData) {
    // The items are set before the total is computed from the same list.
    presenter.setItems(validData);
    presenter.updateTotalSize(validData);
  }

  @Override
  public void showLoading() {
    if (isAdded()) {
      app.notifyLoading();
    }
  }

  @Override
  public void showEmpty() {
    if (isAdded()) {
      app.notifyEmpty();
    }
  }

  @Override
  public void showDeleteDone() {
    if (isAdded()) {
      app.notifyDeleteDone();
    }
  }

  @Override
  public void showContent() {
    // Unlike the other notices, this one is sent without an isAdded check, since it uses only App.
    app.notifyContent();
  }
}
