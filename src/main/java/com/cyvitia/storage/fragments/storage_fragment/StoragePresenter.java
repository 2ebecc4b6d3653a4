/*
 * Loads storage scan results on an IO thread and shows them on the main thread in one of two
 * modes: main mode, which uses an AppsCollector, and snapshot mode, which uses a JunkCollector.
 * Either result replaces the shared items list, binds it to the adapter and recomputes totalSize,
 * the summed size of checked items, which is shown as a formatted message. Deletion walks the
 * checked items' files on an IO thread and, on completion, reloads whichever mode was active as a
 * refresh. setAdapter must be called before any result or size computation arrives, because those
 * paths call the adapter without a null check.
 */
package com.cyvitia.storage.fragments.storage_fragment;

import com.cyvitia.storage.App;
import com.cyvitia.storage.models.data_models.AppDataModel;
import com.cyvitia.storage.models.data_models.CleanDataModel;
import com.cyvitia.storage.mvp.ResettablePresenter;
import com.cyvitia.storage.ui.list.StorageListAdapter;
import com.cyvitia.storage.util.FileUtils;
import com.cyvitia.storage.util.Logger;
import com.cyvitia.storage.scanner.SizeFormatter;
import com.cyvitia.storage.scanner.StorageAvailability;
import com.cyvitia.storage.scanner.StorageScanner;
import com.cyvitia.storage.scan.internal.AppsCollector;
import com.cyvitia.storage.scan.internal.InternalStorage;
import com.cyvitia.storage.scan.internal.JunkCollector;
import com.cyvitia.storage.scan.internal.StorageUsage;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class StoragePresenter extends ResettablePresenter implements StorageCallback {
  private StorageView view;
  private StorageWorker worker;
  private StorageScanner repository;
  /**
   * The list currently on screen, taken from the last shown result; size summing and deletion read
   * it, so it is null until showMainData or showSnapshotData has run.
   */
  private ArrayList<CleanDataModel> items;
  private AppsCollector storageData;
  private JunkCollector snapshot;
  private StorageListAdapter adapter;
  /**
   * Holds only the most recent subscription, because each load, size computation or delete
   * overwrites it.
   */
  private Disposable disposable;
  private long totalSize;
  /**
   * True after showMainData and false after showSnapshotData; onDeleteFinished uses it to pick
   * which source to reload.
   */
  private boolean mainMode;
  /**
   * Set only by loadStorageData and read later by storeStorageData and handleFirstLoad, so it
   * reflects the most recent loadStorageData call.
   */
  private boolean refreshing;
  private boolean autoScan;

  /**
   * Only the worker is dropped here; loaded data, items and the adapter stay in place.
   */
  @Override protected void reset() {
    worker = null;
  }

  public StoragePresenter(StorageView view) {
    mainMode = false;
    autoScan = false;
    totalSize = 0;
    disposable = null;
    this.view = view;
    worker = new StorageWorker(this);
    repository = new StorageScanner();
    // Overwrites the false set above with the current availability.
    autoScan = StorageAvailability.isAvailable();
  }

  /**
   * A refresh (true) shows no loading state and shows content when done; a plain load (false)
   * shows loading at subscribe and then the empty state, whether it succeeds or fails.
   */
  public void loadStorageData(boolean requestRefresh) {
    refreshing = requestRefresh;
    Logger.debug("FinishedObs", "start get Storage Data");
    // Work runs on the IO scheduler and results are observed on the Android main thread, so every
    // callback may touch the view.
    disposable = repository.observeStorageReport()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(subscription -> onLoadSubscribe(requestRefresh, subscription))
        .subscribe(data -> onLoadSuccess(requestRefresh, data), error -> onLoadError(requestRefresh,
            error));
  }

  private void onLoadSubscribe(boolean requestRefresh, Disposable subscription)
      throws Exception {
    setLoading(requestRefresh);
  }

  private void onLoadSuccess(boolean requestRefresh, AppsCollector data) throws Exception {
    Logger.debug("FinishedObs", "finish get Storage Data");
    // The view state is switched before the data is stored and bound.
    showResult(requestRefresh);
    handleStorageData(data);
  }

  /**
   * A failure only changes the view state; the previous storageData is kept.
   */
  private void onLoadError(boolean requestRefresh, Throwable error) throws Exception {
    showResult(requestRefresh);
  }

  /**
   * Filters the given collector through the scanner and always behaves as a non-refresh load:
   * loading first, then the empty state.
   */
  public void applyStorageData(AppsCollector appsCollector) {
    disposable = repository.observeFilteredReport(appsCollector)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(subscription -> onApplySubscribe(subscription))
        .subscribe(result -> onStorageDataApplied(result), error -> onApplyError(error));
  }

  private void onApplySubscribe(Disposable subscription) throws Exception {
    setLoading(false);
  }

  private void onStorageDataApplied(AppsCollector result) throws Exception {
    // Unlike onLoadSuccess, the data is bound first and the view state is set afterwards.
    handleStorageData(result);
    showResult(false);
  }

  private void onApplyError(Throwable error) throws Exception {
    showResult(false);
  }

  private void showResult(boolean requestRefresh) {
    // For example, showResult(true) shows content and showResult(false) shows the empty state.
    if (requestRefresh) view.showContent();
    else view.showEmpty();
  }

  private void setLoading(boolean requestRefresh) {
    // A refresh keeps the current screen rather than switching to the loading state.
    if (!requestRefresh) {
      view.showLoading();
    }
  }

  public void loadSnapshot(boolean requestRefresh) {
    disposable = repository.observeCombinedFiles()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(subscription -> onSnapshotSubscribe(requestRefresh, subscription))
        .subscribe(data -> onSnapshotLoaded(requestRefresh, data), error -> onSnapshotError(requestRefresh,
            error));
  }

  private void onSnapshotSubscribe(boolean requestRefresh, Disposable subscription)
      throws Exception {
    setLoading(requestRefresh);
  }

  private void onSnapshotLoaded(boolean requestRefresh, JunkCollector result) throws Exception {
    showResult(requestRefresh);
    setSnapshot(result);
  }

  private void onSnapshotError(boolean requestRefresh, Throwable error) throws Exception {
    showResult(requestRefresh);
  }

  /**
   * showDeleteDone runs at subscribe time, before any file is removed, and the observer stores the
   * subscription.
   */
  public void deleteSelectedFiles() {
    createDeleteObservable().subscribeOn(Schedulers.io())
        .doOnSubscribe(subscription -> onDeleteStart(subscription))
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(createDeleteObserver());
  }

  private void onDeleteStart(Disposable subscription) throws Exception {
    view.showDeleteDone();
  }

  private void onDeleteFinished() {
    // Reloads as a refresh, so no loading state is shown and storeStorageData carries over the
    // previous app data models.
    if (mainMode) loadStorageData(true);
    else loadSnapshot(true);
  }

  public void computeSizes(boolean checked) {
    computeSizesAsync(checked);
  }

  private void computeSizesAsync(boolean checked) {
    // The Single emits the checked flag itself, and totalSize is updated as a side effect on the
    // IO thread.
    disposable = Single.create(emitter -> sumSelectedSizes(checked, emitter))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe(subscription -> onSizeSubscribe(subscription))
        .subscribe(result -> onSizesComputed(result), error -> onSizeError(error));
  }

  /**
   * Every item's check state is set to checked, so the sum is either all sizes or zero. For
   * example, sizes 100 and 250 give 350 when true and 0 when false. items must already be set.
   */
  private void sumSelectedSizes(boolean checked, SingleEmitter emitter) throws Exception {
    long sum = 0;
    for (int i = 0; i < items.size(); ++i) {
      items.get(i).setChecked(checked);
      if (items.get(i).isChecked()) sum = sum + items.get(i).getSize();
    }
    totalSize = sum;
    emitter.onSuccess(checked);
  }

  private void onSizeSubscribe(Disposable subscription) throws Exception {
    setLoading(false);
  }

  /**
   * result is the boolean passed to sumSelectedSizes, so the view is told whether everything is
   * now selected or nothing is.
   */
  private void onSizesComputed(Object result) throws Exception {
    showResult(false);
    adapter.notifyDataSetChanged();
    view.showAllSelected((boolean) result);
    view.showMessage(SizeFormatter.format(totalSize));
  }

  private void onSizeError(Throwable error) throws Exception {
    showResult(false);
  }

  private Observer<String> createDeleteObserver() {
    return new Observer<String>() {
      @Override public void onSubscribe(Disposable subscription) {
        disposable = subscription;
      }

      public void onPathReported(String success) {
      }

      @Override public void onNext(String success) {
        onPathReported(success);
      }

      @Override public void onError(Throwable error) {
        // On failure, content is shown and no reload happens; items already deleted stay deleted.
        view.showContent();
      }

      @Override public void onComplete() {
        // A reload happens only after every entry has been processed.
        onDeleteFinished();
      }
    };
  }

  private void handleFirstLoad() {
    // The welcome screen is shown at most once: only on first launch, only after a refresh load,
    // and the flag is cleared right away.
    if (App.getInstance().isFirstLaunch() && refreshing) {
      view.showWelcome();
      App.getInstance().setFirstLaunch(false);
    }
  }

  private Observable<String> createDeleteObservable() {
    return Observable.create(emitter -> deleteFilesAsync(emitter));
  }

  // Deletes every file of the checked items and emits one message per deleted entry.
  private void deleteFilesAsync(ObservableEmitter emitter) throws Exception {
    for (int i = 0; i < items.size(); i = i + 1) {
      if (items.get(i).isChecked()) {
        for (int j = 0; j < items.get(i).getFiles().size(); j = j + 1) {
          File file = items.get(i).getFiles().get(j).getFile();
          String success = "File path" + file.getPath() + " success delete ";
          // Directories and plain files go through different FileUtils helpers, and each result is
          // appended to the message.
          if (file.isDirectory()) success = success + FileUtils.deleteDirectory(file);
          else success = success + FileUtils.deleteFile(file);
          emitter.onNext(success);
        }
      }
    }
    emitter.onComplete();
  }

  private void handleStorageData(AppsCollector result) {
    storeStorageData(result);
    // On first launch an empty result shows the welcome screen instead of the list and clears the
    // flag; otherwise the list is shown, and showMainData may show the welcome screen itself.
    if (App.getInstance().isFirstLaunch() && result.getItems().size() <= 0) {
      App.getInstance().setFirstLaunch(false);
      view.showWelcome();
    } else {
      showMainData();
    }
  }

  private void setSnapshot(JunkCollector snapshot) {
    this.snapshot = snapshot;
    showSnapshotData();
  }

  // On a refresh the app data models of the previous result are carried over.
  private void storeStorageData(AppsCollector result) {
    // The carry-over happens only when refreshing and the previous result has at least one app
    // data model; otherwise the new result replaces everything.
    if (refreshing && hasStorageData()) {
      ArrayList<AppDataModel> data = storageData.getAppDataModels();
      storageData = result;
      storageData.setAppDataModels(data);
    } else {
      storageData = result;
    }
  }

  private boolean hasStorageData() {
    return storageData != null &&
        storageData.getAppDataModels() != null &&
        storageData.getAppDataModels().size() > 0;
  }

  public void showMainData() {
    // With nothing loaded, this starts a plain load whose success calls back into this method
    // through handleStorageData.
    if (storageData != null) {
      mainMode = true;
      StorageUsage stats = storageData.getStats();
      view.showPrimaryData(stats);
      // Main-mode stats go to the view's secondary slot through setPrimaryData.
      setPrimaryData(stats);
      view.showTertiaryData(stats);
      items = storageData.getItems();
      adapter.setItems(items);
      view.setAdapter(adapter);
      // The total comes from the check states already held by the new items, not from any earlier
      // selection.
      updateTotalSize(items);
      handleFirstLoad();
    } else {
      loadStorageData(false);
    }
  }

  public void showSnapshotData() {
    // With no snapshot, this starts a plain snapshot load whose success calls back into this
    // method through setSnapshot.
    if (snapshot != null) {
      mainMode = false;
      InternalStorage stats = snapshot.getStats();
      view.showPrimaryData(stats);
      setSecondaryData(stats);
      view.showTertiaryData(stats);
      items = snapshot.getModels();
      adapter.setItems(items);
      view.setAdapter(adapter);
      updateTotalSize(items);
    } else {
      loadSnapshot(false);
    }
  }

  public void setPrimaryData(StorageUsage stats) {
    view.showSecondaryData(stats);
  }

  public void setSecondaryData(InternalStorage stats) {
    view.showSecondaryData(stats);
  }

  /**
   * Sums only checked items; for example, sizes 100, 250 and 40 with the first and last checked
   * give 140. The result is shown and stored.
   */
  public void updateTotalSize(ArrayList<CleanDataModel> models) {
    long size = 0;
    for (int i = 0; i < models.size(); ++i) {
      CleanDataModel item = models.get(i);
      if (item.isChecked()) size = size + item.getSize();
    }
    totalSize = size;
    view.showMessage(SizeFormatter.format(size));
  }

  public boolean isMainMode() {
    return mainMode;
  }

  public void setAdapter(StorageListAdapter adapter) {
    this.adapter = adapter;
  }

  public AppsCollector getStorageData() {
    return storageData;
  }

  public void setStorageData(AppsCollector storageData) {
    this.storageData = storageData;
  }

  public void setItems(ArrayList<CleanDataModel> items) {
    this.items = items;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public Disposable getDisposable() {
    return disposable;
  }


}
