/*
 * Loads disk usage and the list of running apps off the main thread and passes the results to
 * HomeView on the main thread. loadStorage keeps the scanned AppsCollector, and publishStorage
 * sends its stats to the view and its app models to the adapter, so setAdapter must be called
 * first. loadApps stores the running apps in App, then refreshMemory kills the background
 * processes of checked apps, stores the result's apps and calls view.onMemoryCleaned, which comes
 * back to showMemoryPie. The single subscription field holds only the latest stream, and reset
 * disposes that one.
 */
package com.cyvitia.storage.fragments.home_fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.ui.storage.StorageAdapter;
import com.cyvitia.storage.models.AppDataCollection;
import com.cyvitia.storage.models.AppUsageStats;
import com.cyvitia.storage.models.data_models.AppDataModel;
import com.cyvitia.storage.models.GigabyteValueFormatter;
import com.cyvitia.storage.mvp.ResettablePresenter;
import com.cyvitia.storage.util.Logger;
import com.cyvitia.storage.scanner.StorageScanner;
import com.cyvitia.storage.scan.internal.AppsCollector;
import com.cyvitia.storage.scan.internal.StorageUsage;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import device.info.DeviceMemory;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HomePresenter extends ResettablePresenter implements HomeCallback {

    /**
     * Application singleton; it holds the running app list shared by loadApps and the clean step,
     * and supplies system services and resources.
     */
    private App app = App.getInstance();
    /**
     * Nulled by reset; HomeFragment checks for null before using it.
     */
    private HomeTaskRunner taskRunner;
    private HomeView view;
    /**
     * Overwritten by every load and refresh, so only the most recent stream can be disposed.
     */
    private Disposable subscription = null;
    /**
     * Last scan result, or one set by HomeFragment; publishStorage does nothing while it is null.
     */
    private AppsCollector storage;
    private StorageAdapter adapter;

    /**
     * Set true the first time publishStorage runs with a collector and never set back to false.
     */
    private boolean storageLoaded = false;

    public HomePresenter(HomeView view) {
        this.view = view;
        this.taskRunner = new HomeTaskRunner(this);
    }

    /**
     * The scan runs on an io thread and results arrive on the main thread. doOnSubscribe sits
     * after observeOn, so showCleanStart runs on the thread that calls this method, before the
     * scan starts.
     */
    public void loadStorage() {
        this.subscription = new StorageScanner().observeStorageReport()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(@NonNull Disposable disposable) throws Exception {
                        onLoadStart(disposable);
                    }
                })
                .subscribe(new Consumer<AppsCollector>() {
                    @Override
                    public void accept(@NonNull AppsCollector collector) throws Exception {
                        onStorageLoaded(collector);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        onStorageError(throwable);
                    }
                });
    }

    /**
     * Same threading as loadStorage. The memory loader shown on subscribe stays up through
     * refreshMemory, since onAppsLoaded does not hide it.
     */
    public void loadApps() {
        this.subscription = new StorageScanner().observeAppSizesCompat()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(@NonNull Disposable disposable) throws Exception {
                        onAppsLoadStart(disposable);
                    }
                })
                .subscribe(new Consumer<AppDataCollection>() {
                    @Override
                    public void accept(@NonNull AppDataCollection collection) throws Exception {
                        onAppsLoaded(collection);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        onAppsError(throwable);
                    }
                });
    }

    private void onLoadStart(Disposable disposable) throws Exception {
        this.view.showCleanStart();
    }

    private void onStorageLoaded(AppsCollector storageReport) throws Exception {

        this.view.showCleanEnd();
        this.setStorageInfo(storageReport);
        Logger.debug("jdoe", "success: ");
    }

    private void onStorageError(Throwable throwable) throws Exception {

        // Only hides the loader and logs; storage keeps its previous value, so the screen keeps
        // any earlier data.
        this.view.showCleanEnd();
        Logger.debug("jdoe", "Error: " + throwable.getMessage());
    }

    private void setStorageInfo(AppsCollector storage) {
        this.storage = storage;
        publishStorage();
    }

    private void onAppsLoadStart(Disposable disposable) throws Exception {
        this.view.showMemoryLoading();
    }

    /**
     * The per-package values become the list stored in App, which cleanBackgroundApps reads back
     * through getRunningApps.
     */
    private void onAppsLoaded(AppDataCollection collection) throws Exception {
        ArrayList<AppDataModel> runningApps = new ArrayList<AppDataModel>(collection.getByPackage().values());
        app.setRunningApps(runningApps);
        refreshMemory();
    }

    private void onAppsError(Throwable throwable) throws Exception {
        // On failure no clean runs and the pie is not redrawn.
        this.view.hideMemoryLoading();
    }

    /**
     * Called after a scan and by HomeFragment right after setStorage.
     */
    public void publishStorage() {
        if (this.storage != null) {
            this.storageLoaded = true;

            StorageUsage stats = this.storage.getStats();

            view.showStorage(stats);
            this.showGraphWeights(stats);
            view.showStorageLabels(stats);

            adapter.setItems(this.storage.getAppDataModels());
        }
    }

    public void showGraphWeights(StorageUsage stats) {
        this.view.showGraphWeights(stats);
    }

    /**
     * The clean runs on an io thread and its result is held for one second before reaching the
     * main thread; success and error both hide the memory loader.
     */
    public void refreshMemory() {
        this.subscription = this.createCleanSingle()
                .subscribeOn(Schedulers.io())
                .delay(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AppUsageStats>() {
                    @Override
                    public void accept(@NonNull AppUsageStats appUsageStats) throws Exception {
                        onMemoryCleaned(appUsageStats);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable throwable) throws Exception {
                        onMemoryError(throwable);
                    }
                });
    }

    private void onMemoryCleaned(AppUsageStats result) throws Exception {
        applyCleanResult(result);
        this.view.hideMemoryLoading();
    }

    private void onMemoryError(Throwable throwable) throws Exception {
        this.view.hideMemoryLoading();
    }

    private void applyCleanResult(AppUsageStats result) {
        // Replaces App's running list with the result's apps before the view redraws the pie
        // through showMemoryPie.
        app.setRunningApps(result.getApps());
        this.view.onMemoryCleaned();
    }

    /**
     * Defers cleanBackgroundApps until subscription; an exception thrown inside it reaches
     * onMemoryError.
     */
    private Single<AppUsageStats> createCleanSingle() {
        return Single.create(new SingleOnSubscribe<AppUsageStats>() {
            @Override
            public void subscribe(@NonNull SingleEmitter e) throws Exception {
                cleanBackgroundApps(e);
            }
        });
    }

    /**
     * Each checked app is killed with its own before and after reading of available RAM; unchecked
     * apps are collected into breakdown. A checked app whose kill frees nothing lands in neither
     * collection.
     */
    private void cleanBackgroundApps(SingleEmitter emitter) throws Exception {
        float freeMemoryBeforeCleaning = getFreeMemory();

        // The list stored by onAppsLoaded or by the previous clean.
        ArrayList<AppDataModel> apps = app.getRunningApps();

        ArrayList<AppDataModel> breakdown = new ArrayList<>();
        HashMap<AppDataModel, Float> killed = new HashMap<>();

        for (int i = 0; i < apps.size(); i++) {
            AppDataModel appToKill = apps.get(i);

            if (appToKill.isChecked()) {
                float before = getAvailableMemoryMb();

                String packageName = apps.get(i).getAppInfo().getPackageName();
                ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

                activityManager.killBackgroundProcesses(packageName);

                float after = getAvailableMemoryMb();

                // Per-app gains are in megabytes, e.g. 812 before and 840 after records 28; no
                // rise records nothing.
                if (isLessThan(before, after))
                    killed.put(appToKill, (after - before));
            } else {
                breakdown.add(appToKill);
            }
        }

        float freeMemoryAfterCleaning = getFreeMemory();
        // Overall figures are in gigabytes, e.g. 1.50 before and 1.75 after gives true and 0.25; a
        // drop or no change gives false and 0.
        boolean memoryFreed = isLessThan(freeMemoryBeforeCleaning, freeMemoryAfterCleaning);
        float freedMemory = memoryFreed ? (freeMemoryAfterCleaning - freeMemoryBeforeCleaning) : 0;

        AppUsageStats result = new AppUsageStats(memoryFreed, freedMemory, breakdown, killed);

        emitter.onSuccess(result);
    }

    public void setStorage(AppsCollector storage) {
        this.storage = storage;
    }

    public void setAdapter(StorageAdapter adapter) {
        this.adapter = adapter;
    }

    public void showMemoryPie() {
        List<Entry> pieEntries = new ArrayList<>();
        List<String> xValues = new ArrayList<>();

        // getTotalMemory returns total device memory. The first slice is therefore total minus
        // free; for example, 4 GB total and 1.5 free give slices of 2.5 and 1.5.
        float totalMemory = getTotalMemory();
        float freeMemory = getFreeMemory();

        // The second argument is the x index that pairs each entry with the label and the colour
        // at the same position.
        Entry usedMemoryEntry = new Entry(totalMemory - freeMemory, 0);
        Entry freeMemoryEntry = new Entry(freeMemory, 1);

        pieEntries.add(usedMemoryEntry);
        pieEntries.add(freeMemoryEntry);

        xValues.add(app.getResources().getString(R.string.used_storage).toUpperCase());
        xValues.add(app.getResources().getString(R.string.free_storage).toUpperCase());

        PieDataSet dataSet = new PieDataSet(pieEntries, "");
        List<Integer> colors = new ArrayList<>();
        colors.add(app.getResources().getColor(R.color.logg_color));
        colors.add(app.getResources().getColor(R.color.brush_color_lighter));

        dataSet.setColors(colors);
        dataSet.setYValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);
        dataSet.setXValuePosition(PieDataSet.ValuePosition.INSIDE_SLICE);

        PieData pieData = new PieData(xValues, dataSet);
        // Slice values are gigabytes from getTotalMemory and getFreeMemory.
        pieData.setValueFormatter(new GigabyteValueFormatter());
        pieData.setValueTextSize(12f);
        pieData.setValueTypeface(Typeface.DEFAULT_BOLD);
        pieData.setValueTextColor(Color.WHITE);

        this.view.showPieChart(pieData);
    }

    /**
     * Total device memory converted to gigabytes by DeviceMemory.
     */
    public float getTotalMemory() {
        DeviceMemory deviceMemory = new DeviceMemory(this.app);
        return deviceMemory.toGigabytes(deviceMemory.getTotalMemory());
    }

    /**
     * availMem is in bytes. Integer division cuts it to whole megabytes before dividing by 1024,
     * e.g. 1,610,612,736 bytes gives 1536 MB, then 1.5 GB.
     */
    public float getFreeMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(mi);

        long availableMegs = mi.availMem / 1048576L;
        float availableGigs = availableMegs / 1024f;

        return availableGigs;
    }

    /**
     * Same reading cut to whole megabytes and returned as a float; used for the per-app comparison
     * in cleanBackgroundApps.
     */
    public float getAvailableMemoryMb() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(mi);

        long availableMegs = mi.availMem / 1048576L;

        return availableMegs;
    }

    public HomeTaskRunner getTaskRunner() {
        return this.taskRunner;
    }

    /**
     * Afterwards getTaskRunner returns null, but the view stays attached and new loads can still
     * start.
     */
    @Override
    protected void reset() {
        this.taskRunner = null;
        if (this.subscription != null)
            this.subscription.dispose();
    }

    private boolean isLessThan(float num1, float num2) {
        return num1 < num2;
    }

    public AppsCollector getStorage() {
        return storage;
    }

    public boolean isStorageLoaded() {
        return storageLoaded;
    }

}
