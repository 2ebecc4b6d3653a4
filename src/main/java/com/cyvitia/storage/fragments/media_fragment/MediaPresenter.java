/*
 * Holds the file list of one MainModel and its selection, and runs select-all, deselect-all, both
 * sorts and deletion as RxJava Singles on the io scheduler, with results handled on the main
 * thread. Everything is reported through MediaView. setTarget copies the model's files as clones
 * into the adapter, so setAdapter must be called first. selectedFiles maps positions in files to
 * files; sorts rebuild it from each file's selected flag. A delete writes the selected entries
 * into the model's list by position and removes them from disk, then the kept files replace both
 * lists before the view writes the freed size into the scan result.
 */
package com.cyvitia.storage.fragments.media_fragment;

import com.cyvitia.storage.models.DeleteResult;
import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;
import com.cyvitia.storage.mvp.ResettablePresenter;
import com.cyvitia.storage.ui.list.file.FileListAdapter;
import com.cyvitia.storage.util.FileUtils;
import com.cyvitia.storage.util.Logger;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 媒体删除逻辑
 */

public class MediaPresenter extends ResettablePresenter implements MediaPresenterApi {

  private MediaViewWrapper proxy;

  private MainModel mainModel;
  private MediaView view;
  private FileListAdapter adapter;
  /**
   * -1 means absent. Together they decide whether a delete ends in updateSubItem, updateItem or
   * showError.
   */
  private int clearPos, clearSubPos;
  /**
   * Only the most recently started job is held; starting a new one overwrites the reference to the
   * previous job.
   */
  private Disposable disposable = null;

  /**
   * Keys are list positions in files; a sort rekeys them by the files' new positions.
   */
  private HashMap<Integer, MyFile> selectedFiles;
  /**
   * The same list object is handed to the adapter, so an in-place sort here reorders what the
   * adapter shows.
   */
  private List<MyFile> files;
  /**
   * Mirrors whether selectedFiles was non-empty at the last updateSelectionState call.
   */
  private boolean selecting;

  public MediaPresenter(MediaView view) {
    clearPos = clearSubPos = -1;
    selectedFiles = new HashMap<>();
    files = new ArrayList<>();
    selecting = false;
    this.view = view;
    this.proxy = new MediaViewWrapper(this);
  }

  private void unselectFile(int position, MyFile file) {
    if (selectedFiles.get(position) != null) {
      selectedFiles.remove(position);
    }
  }

  private void selectFile(int position, MyFile file) {
    // An existing entry at this position is kept as it is; rekeySelection and applyDeleteResult
    // start from a fresh map so that stale entries don't survive.
    if (selectedFiles.get(position) == null) {
      selectedFiles.put(position, file);
    }
  }

  /**
   * Two selected files of 100 and 40 give enableDeleteButton(140); an empty map sets selecting to
   * false and disables the button.
   */
  private void updateSelectionState() {
    if (selectedFiles.values().size() > 0) {
      long totalSize = totalSize();
      selecting = true;
      view.enableDeleteButton(totalSize);
    } else {
      selecting = false;
      view.disableDeleteButton();
    }
  }

  private Long totalSize() {
    long totalSize = 0L;
    for (MyFile file : selectedFiles.values()) {
      totalSize += file.getSize();
    }
    return totalSize;
  }

  @Override
  protected void reset() {
  }

  /**
   * The list is filled only when either index is above -1. With (-1, -1) nothing is shown, but the
   * delete button is still disabled through updateSelectionState.
   */
  public void setTarget(int pos, int subPos, MainModel mainModel) {
    clearPos = pos;
    clearSubPos = subPos;
    this.mainModel = mainModel;
    if (hasClearTarget()) {
      refreshFiles();
    }
    updateSelectionState();
  }

  public void toggleFile(int position, MyFile file) {
    if (file.isSelected()) {
      selectFile(position, file);
    } else {
      unselectFile(position, file);
    }
    updateSelectionState();
  }


  private void refreshFiles() {
    // A null or empty model shows neither the title nor the list. The clones keep the shown
    // entries separate objects from the model's until a sort or delete writes them back.
    if (hasModel()) {
      files = copyFiles(mainModel.getFiles());
      adapter.setFiles((ArrayList<MyFile>) files);
      view.showTitle(mainModel.getName());
      view.showAdapter(adapter);
    }
  }

  /**
   * If a selected file moves from index 4 to index 0 in a sort, its key becomes 0. This must run
   * after every reorder, since prepareDeleteInBackground writes files into the model by these
   * keys.
   */
  private void rekeySelection() {
    selectedFiles = new HashMap<>();
    for (int i = 0; i < files.size(); i++) {
      if (files.get(i).isSelected()) selectFile(i, files.get(i));
    }
  }

  private List<MyFile> copyFiles(List<MyFile> files) {
    List<MyFile> output = new ArrayList<>();
    for (MyFile file : files) {
      output.add((MyFile) file.clone());
    }
    return output;
  }


  public void deleteSelected() {
    // With nothing selected, a press on the delete button does nothing.
    if (selecting) {
      performDelete();
    }

  }

  private void performDelete() {
    // The field selectedFiles and mainModel are read on the io thread once the Single is
    // subscribed.
    disposable = prepareDelete(selectedFiles, mainModel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe((Consumer<Disposable>) this::onDeleteSubscribed)
            .subscribe(this::onDeleteResult, this::onDeleteFailed);
  }


  private void onDeleteSubscribed(Disposable subscription) throws Exception {
    view.showProgress();
  }

  private void onDeleteResult(DeleteResult result) throws Exception {
    applyDeleteResult(result);

  }

  private void onDeleteFailed(Throwable throwable) throws Exception {
    view.hideProgress();
  }

  private void applyDeleteResult(DeleteResult result) {
    // Old positions no longer match the shortened list, so the selection map starts empty.
    selectedFiles = new HashMap<>();
    // The model keeps the files that were not deleted (keptFiles); its size drops once, where the
    // view writes the freed size back. keptCopies holds clones of them; files whose deletion
    // failed are unselected.
    mainModel.setFiles(result.getKeptFiles());
    files = result.getKeptCopies();
    adapter.setFiles((ArrayList<MyFile>) files);
    adapter.notifyDataSetChanged();
    // With selecting false and an empty map, refreshAfterDelete's updateSelectionState first
    // disables the delete button.
    selecting = false;
    updateViewAfterDelete(result, result.getTotalSize());
  }

  private void updateViewAfterDelete(DeleteResult result, long freedSpace) {
    // (2, 5) calls updateSubItem and (2, -1) calls updateItem. A clearPos of -1 calls showError
    // even when clearSubPos is set. The progress dialog is hidden in all three cases.
    if (clearPos != -1 && clearSubPos != -1) {
      view.updateSubItem(clearPos, clearSubPos, freedSpace);
      refreshAfterDelete(result);
    } else if (clearPos != -1) {
      view.updateItem(clearPos, freedSpace);
      refreshAfterDelete(result);
    } else {
      view.showError();
    }
    view.hideProgress();
  }

  /**
   * After a delete that frees 150, updateSelectionState disables the button, and the check below
   * then re-enables it with 150. When nothing was freed, it stays disabled.
   */
  private void refreshAfterDelete(DeleteResult result) {
    updateSelectionState();
    if (hasFreedSpace(result)) {
      view.enableDeleteButton(result.getTotalSize());
    }
  }

  private boolean hasFreedSpace(DeleteResult result) {
    return result.getTotalSize() > 0;
  }

  public void toggleSelection() {
    if (selecting) {
      deselectAll();
    } else {
      selectAll();
    }
  }

  /**
   * 全部选择
   */
  private void selectAll() {
    disposable = Single.create(this::selectAllInBackground)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe((Consumer<Disposable>) this::onSelectAllSubscribed)
            .subscribe(this::onSelectAllDone, this::onSelectAllFailed);
  }

  /**
   * Runs on the io thread, marking each file and adding its position to the map. The emitted
   * Object only signals completion.
   */
  private void selectAllInBackground(SingleEmitter<Object> emitter) throws Exception {
    for (int i = 0; i < files.size(); i++) {
      selectFile(i, files.get(i));
      files.get(i).setSelected(true);
    }
    emitter.onSuccess(new Object());
  }

  private void onSelectAllSubscribed(Disposable disposable) throws Exception {
    view.showProgress();
  }

  /**
   * The adapter is refreshed first, then updateSelectionState enables the delete button, because
   * the map is now non-empty whenever files is.
   */
  private void onSelectAllDone(Object object) throws Exception {
    adapter.notifyDataSetChanged();
    updateSelectionState();
    view.hideProgress();
  }

  private void onSelectAllFailed(Throwable throwable) throws Exception {
    view.hideProgress();
  }


  /**
   * 全部不选择
   */
  private void deselectAll() {
    disposable = Single.create(this::deselectAllInBackground)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe((Consumer<Disposable>) this::onDeselectAllSubscribed)
            .subscribe(this::onDeselectAllDone, this::onDeselectAllFailed);
  }

  /**
   * The map is replaced rather than cleared, and every file's flag is reset. onDeselectAllDone
   * then disables the delete button.
   */
  private void deselectAllInBackground(SingleEmitter<Object> emitter) throws Exception {
    selectedFiles = new HashMap<>();
    for (int i = 0; i < files.size(); i++) {
      files.get(i).setSelected(false);
    }
    emitter.onSuccess(new Object());
  }


  private void onDeselectAllSubscribed(Disposable disposable) throws Exception {
    view.showProgress();
  }

  private void onDeselectAllDone(Object object) throws Exception {
    adapter.notifyDataSetChanged();
    updateSelectionState();
    view.hideProgress();
  }

  private void onDeselectAllFailed(Throwable throwable) throws Exception {
    view.hideProgress();
  }


  /**
   * sort by date
   */
  public void sortByDate() {
    disposable = Single.create(this::sortByDateInBackground)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe((Consumer<Disposable>) this::onSortByDateSubscribed)
            .subscribe(this::onSortByDateDone, this::onSortByDateFailed);
  }


  /**
   * Newest first: a file modified at 2000 comes before one at 1000, because the comparator takes
   * second before first.
   */
  private void sortByDateInBackground(SingleEmitter<Object> emitter) throws Exception {
    Collections.sort(files, new Comparator<MyFile>() {
      @Override
      public int compare(MyFile myFile, MyFile t1) {
        return compareFiles(myFile, t1);
      }

      public int compareFiles(MyFile first, MyFile second) {
        return Long.compare(second.getFile().lastModified(), first.getFile().lastModified());
      }
    });
    emitter.onSuccess(files);
  }


  private void onSortByDateSubscribed(Disposable disposable) throws Exception {
    view.showProgress();
  }

  private void onSortByDateDone(Object object) throws Exception {
    // Positions are rekeyed before the sorted list is set on the model, so the model and the
    // adapter hold the same objects in the same order afterwards.
    rekeySelection();
    mainModel.setFiles((ArrayList<MyFile>) files);
    adapter.notifyDataSetChanged();
    view.hideProgress();
  }

  private void onSortByDateFailed(Throwable throwable) throws Exception {
    view.hideProgress();
  }


  /**
   * Sorts the files by size, largest first
   */
  public void sortBySize() {
    disposable = Single.create(this::sortBySizeInBackground)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe((Consumer<Disposable>) this::onSortBySizeSubscribed)
            .subscribe(this::onSortBySizeDone, this::onSortBySizeFailed);
  }

  private void sortBySizeInBackground(SingleEmitter<Object> emitter) throws Exception {
    // Largest first; files of equal size keep their previous relative order, because
    // Collections.sort is stable.
    Collections.sort(files, new Comparator<MyFile>() {
      @Override
      public int compare(MyFile myFile, MyFile t1) {
        return compareFiles(myFile, t1);
      }

      public int compareFiles(MyFile first, MyFile second) {
        return Long.compare(second.getSize(), first.getSize());
      }
    });
    emitter.onSuccess(files);
  }

  private void onSortBySizeSubscribed(Disposable disposable) throws Exception {
    view.showProgress();
  }

  private void onSortBySizeDone(Object object) throws Exception {
    rekeySelection();
    mainModel.setFiles((ArrayList<MyFile>) files);
    adapter.notifyDataSetChanged();
    view.hideProgress();
  }

  private void onSortBySizeFailed(Throwable throwable) throws Exception {
    view.hideProgress();
  }


  /**
   * Nothing runs until the Single is subscribed, so the work happens on whichever scheduler
   * performDelete chose.
   */
  public Single<DeleteResult> prepareDelete(HashMap<Integer, MyFile> selectedFiles, MainModel mainModel) {
    return Single.create(emitter -> {
      prepareDeleteInBackground(selectedFiles, mainModel, emitter);
    });
  }


  private void prepareDeleteInBackground(HashMap<Integer, MyFile> selectedFiles, MainModel mainModel, SingleEmitter<DeleteResult> emitter) throws Exception {
    ArrayList<MyFile> keptCopies = new ArrayList<>();
    ArrayList<MyFile> keptFiles = new ArrayList<>();
    ArrayList<MyFile> failedFiles = new ArrayList<>();
    long freedSpace = 0L;

    // Puts the selected entries, with their selected flags, into the model's list at the same
    // positions. This requires the model's list to have the shown list's length and order, which
    // sorts keep by writing files back to the model.
    for (int pos : selectedFiles.keySet()) {
      mainModel.getFiles().set(pos, selectedFiles.get(pos));
    }
    for (int i = 0; i < mainModel.getFiles().size(); i++) {
      MyFile file = mainModel.getFiles().get(i);
      // Example: selected sizes 100, 50 and 30, where the 30 fails, give freedSpace 150. The 30
      // file stays, unselected, in keptFiles and failedFiles.
      if (file.isSelected()) {
        long size = file.getSize();
        // A directory goes through deleteDirectory and anything else through deleteFile. Only a
        // true result counts the size as freed.
        if (isDeleted(file.getFile())) {
          Logger.debug("TAG","file Deleted");
          freedSpace += size;
        } else {
          file.setSelected(false);
          // keptCopies gets clones of every surviving file, while keptFiles keeps the
          // originals.
          keptCopies.add((MyFile) file.clone());
          failedFiles.add(file);
          keptFiles.add(file);
        }
      } else {
        // Unselected files are kept as-is in keptFiles, with clones in keptCopies, in their
        // original order.
        keptFiles.add(file);
        keptCopies.add((MyFile) file.clone());
      }
    }
    // freedSpace is the sum of the sizes that were actually removed; failedFiles lists the entries
    // whose deletion returned false.
    emitter.onSuccess(new DeleteResult(keptFiles, keptCopies, freedSpace, failedFiles));

  }


  // region Helpers
  private boolean isDeleted(File file) {
    if (file.isDirectory()) {
      return FileUtils.deleteDirectory(file);
    } else {
      return FileUtils.deleteFile(file);
    }
  }


  public MainModel getMainModel() {
    return mainModel;
  }

  private boolean hasModel() {
    return this.mainModel != null && this.mainModel.getFiles() != null && this.mainModel.getFiles().size() > 0;
  }

  private boolean hasClearTarget() {
    // True when either index is set, so (-1, 2) also counts as a target even though
    // updateViewAfterDelete would then show an error.
    return (clearPos > -1 || clearSubPos > -1);
  }

  public void setAdapter(FileListAdapter adapter) {
    this.adapter = adapter;
  }

  public boolean isSelecting() {
    return selecting;
  }

  public Disposable getDisposable() {
    return disposable;
  }
}
