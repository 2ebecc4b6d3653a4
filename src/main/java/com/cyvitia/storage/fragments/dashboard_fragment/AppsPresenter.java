/*
 * Runs the two background scans behind the apps screen with RxJava and pushes their results to an
 * AppsView. loadAppsData subscribes to the storage report on the io scheduler; on success it hands
 * the collector to the view and chains into loadAppsCollector, which scans media categories from
 * the collector's apps model and ends in showScanResult. Both streams deliver on the main thread,
 * call showLoading on subscribe and hideLoading on success or failure, and keep their subscription
 * in one disposable field that reset disposes. setAdapter must be called before a result reaches
 * showScanResult.
 */
package com.cyvitia.storage.fragments.dashboard_fragment;

import com.cyvitia.storage.R;
import com.cyvitia.storage.ui.appclean.AppCleanAdapter;
import com.cyvitia.storage.mvp.ResettablePresenter;
import com.cyvitia.storage.scanner.StorageScanner;
import com.cyvitia.storage.scan.internal.AppsCollector;
import com.cyvitia.storage.scan.result.ScanResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class AppsPresenter extends ResettablePresenter implements AppsTag {

    private AppsView view;
    /**
     * Holds this presenter as an AppsTag; this class never reads it back.
     */
    private AppsFragmentRef fragmentRef;
    private StorageScanner scanner;
    /**
     * Only the latest subscription is kept; after a full load it holds the media scan started by
     * onLoadSuccess.
     */
    private Disposable disposable;
    private AppsCollector collector;
    private AppCleanAdapter adapter;
    private ScanResult scanResult;

    public AppsPresenter(AppsView view) {
        this.view = view;
        fragmentRef = new AppsFragmentRef(this);
        scanner = new StorageScanner();
    }

    public void loadAppsCollector(AppsCollector collector) {
        this.collector = collector;
        // collector must be non-null, since its apps model is read before anything is subscribed.
        disposable = scanner.observeMediaCategories(collector.getAppsModel())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        onScanStart(disposable);
                    }
                })
                .subscribe(new Consumer<ScanResult>() {
                    @Override
                    public void accept(ScanResult result) throws Exception {
                        onScanSuccess(result);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onScanFailure(throwable);
                    }
                });
    }

    public void loadAppsData() {
        disposable = scanner.observeStorageReport()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        onLoadStart(disposable);
                    }
                })
                .subscribe(new Consumer<AppsCollector>() {
                    @Override
                    public void accept(AppsCollector collector) throws Exception {
                        onLoadSuccess(collector);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadFailure(throwable);
                    }
                });
    }

    private void onScanStart(Disposable d) throws Exception {
        view.showLoading();
    }

    private void onScanSuccess(ScanResult result) throws Exception {
        view.hideLoading();
        showScanResult(result);
    }

    private void onScanFailure(Throwable t) throws Exception {
        view.hideLoading();
        view.showError(R.string.cleaner_apps_error);
    }

    private void onLoadStart(Disposable d) throws Exception {
        view.showLoading();
    }

    private void onLoadSuccess(AppsCollector result) throws Exception {
        view.hideLoading();
        view.showAppsCollector(result);
        // A full load is therefore two scans in a row, storage report then media categories, and
        // the second subscription replaces the first in disposable.
        loadAppsCollector(result);
    }

    private void onLoadFailure(Throwable t) throws Exception {
        view.hideLoading();
        view.showError(R.string.scan_internal_files_error);
    }

    public void showScanResult(ScanResult result) {
        // The presenter keeps the original while the view gets a clone; Object.clone is shallow,
        // so both share the same items list and models.
        scanResult = result;
        ScanResult copy = null;
        try {
            copy = (ScanResult) result.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // ScanResult implements Cloneable, so the fallback to the original is reached only if
        // clone returns null or throws.
        if (copy != null) {
            view.showScanResult(copy);
        } else {
            view.showScanResult(result);
        }
        // adapter is read without a null check, so setAdapter must have run.
        adapter.setItems(result.getItems());
        view.showAdapter(adapter);
    }


    @Override
    protected void reset() {
        // disposable is null when no load has started, so reset before any load does nothing.
        if (disposable != null)
            disposable.dispose();
    }

    public void setAdapter(AppCleanAdapter adapter) {
        this.adapter = adapter;
    }
}
