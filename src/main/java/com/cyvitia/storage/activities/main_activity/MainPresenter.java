package com.cyvitia.storage.activities.main_activity;

import android.os.Bundle;

import com.cyvitia.storage.mvp.ResettablePresenter;
import com.cyvitia.storage.util.prefs.Prefs;
import com.cyvitia.storage.fragments.home_fragment.key.HomeKey;
import com.cyvitia.storage.fragments.start_cleaner_fragment.key.StartKey;
import com.cyvitia.storage.scan.internal.AppsCollector;
import com.cyvitia.storage.scan.result.ScanResult;

/**
 * Picks the first screen and holds the scan data shared across screens.
 */
public class MainPresenter extends ResettablePresenter implements MainContract {

    private AppsCollector scanResult = null;

    private ScanResult cleanerSettings = null;

    private MainView view;

    private MainBackHandler backHandler;

    public MainPresenter(MainView view) {
        this.view = view;

        backHandler = new MainBackHandler(this);
    }

    public void start(Bundle savedInstanceState) {
        // With no stored value, the default true sends the user to the start screen. Only a stored
        // false goes to home.
        boolean firstTime = Prefs.getBoolean("firstTimeScan", true);
        if (firstTime) view.navigateTo(savedInstanceState, StartKey.create());
        else view.navigateTo(savedInstanceState, HomeKey.create());
    }

    public MainBackHandler getBackHandler() {
        return backHandler;
    }

    /**
     * After reset, getBackHandler returns null, and cancelPending in MainActivity checks for that.
     */
    @Override
    protected void reset() {
        backHandler  = null;
    }

    /** The storage report, kept so that the screens do not scan again. */
    public AppsCollector getStorage() {
        return scanResult;
    }

    public void setStorage(AppsCollector storage) {
        this.scanResult = storage;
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

    /** The media categories, kept as a copy in cleanerSettings. */
    public ScanResult getScanResult() {
        return getCleanerSettings();
    }

    public void setScanResult(ScanResult scanResult) {
        setCleanerSettings(scanResult);
    }

    public ScanResult getCleanerSettings() {
        return cleanerSettings;
    }

    // Stores a copy rather than the caller's instance
    public void setCleanerSettings(ScanResult cleanerSettings) {
        // The argument must not be null, since each field is read from it.
        this.cleanerSettings = new ScanResult();
        this.cleanerSettings.setItems(cleanerSettings.getItems());
        this.cleanerSettings.setApps(cleanerSettings.getApps());
        this.cleanerSettings.setDownloads(cleanerSettings.getDownloads());
        this.cleanerSettings.setImagesDir(cleanerSettings.getImagesDir());
        this.cleanerSettings.setMusicDir(cleanerSettings.getMusicDir());
        this.cleanerSettings.setVideosDir(cleanerSettings.getVideosDir());
    }
}
