/*
 * Holds state for the main activity: it picks the first screen and keeps the app collector and the
 * latest scan result so screens can share them. start reads the firstTimeScan preference (true
 * when unset) and passes StartKey or HomeKey to the view's navigateTo, so the view must be able to
 * navigate by then. Each pair of storage accessors reads and writes the same field, and the
 * scan-result getters return that one stored object.
 */
package com.cyvitia.storage.activities.main_activity;

import android.os.Bundle;

import com.cyvitia.storage.mvp.ResettablePresenter;
import com.cyvitia.storage.util.prefs.Prefs;
import com.cyvitia.storage.fragments.home_fragment.key.HomeKey;
import com.cyvitia.storage.fragments.start_cleaner_fragment.key.StartKey;
import com.cyvitia.storage.scan.internal.AppsCollector;
import com.cyvitia.storage.scan.result.ScanResult;

public class MainPresenter extends ResettablePresenter implements MainContract {

    private AppsCollector storage = null;

    private ScanResult scanResult = null;

    private MainView view;

    private MainBackHandler backHandler;

    public MainPresenter(MainView view) {
        this.view = view;

        backHandler = new MainBackHandler(this);
    }

    public void start(Bundle savedInstanceState) {
        boolean firstTime = Prefs.getBoolean("firstTimeScan", true);
        if (firstTime) view.navigateTo(savedInstanceState, StartKey.create());
        else view.navigateTo(savedInstanceState, HomeKey.create());
    }

    public MainBackHandler getBackHandler() {
        return backHandler;
    }

    /**
     * Only drops the back handler; storage and scanResult stay. After this, getBackHandler returns
     * null.
     */
    @Override
    protected void reset() {
        backHandler  = null;
    }

    /** The storage report, kept so that the screens do not scan again. */
    public AppsCollector getStorage() {
        return storage;
    }

    public void setStorage(AppsCollector storage) {
        this.storage = storage;
    }

    public AppsCollector getAppsCollector() {
        return getStorage();
    }

    public void setAppsCollector(AppsCollector storage) {
        setStorage(storage);
    }

    public void setStorageData(AppsCollector storage) {
        setStorage(storage);
    }

    /** The media categories, kept as a copy in scanResult. */
    public ScanResult getScanResult() {
        // Returns the stored object itself, so every caller gets the same instance, and null until
        // a result has been set.
        return getScanResultCopy();
    }

    public void setScanResult(ScanResult scanResult) {
        setScanResultCopy(scanResult);
    }

    public ScanResult getScanResultCopy() {
        return scanResult;
    }

    // Stores a copy rather than the caller's instance
    public void setScanResultCopy(ScanResult scanResult) {
        // Only the six values read here go into the fresh ScanResult; no other state of the
        // caller's object is carried over. A null argument throws a NullPointerException at the
        // first getter.
        this.scanResult = new ScanResult();
        this.scanResult.setItems(scanResult.getItems());
        this.scanResult.setApps(scanResult.getApps());
        this.scanResult.setDownloads(scanResult.getDownloads());
        this.scanResult.setImagesDir(scanResult.getImagesDir());
        this.scanResult.setMusicDir(scanResult.getMusicDir());
        this.scanResult.setVideosDir(scanResult.getVideosDir());
    }
}
