/*
 * Gathers the pieces of an app scan, a junk entry, per-package app data and storage statistics,
 * and flattens them into one list of clean-data models. getItems and addAppFile read the apps
 * collection, which only the two-argument constructor sets, and that constructor also copies the
 * collection's scanned size into the stats as unknown bytes. addAppFile matches a scanned file to
 * a package by name and, for cache-scanned models, rescans them against the stats' audio files and
 * capacity.
 */
package com.cyvitia.storage.scan.internal;

import com.cyvitia.storage.R;
import com.cyvitia.storage.models.AppDataCollection;
import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.models.data_models.AppDataModel;
import com.cyvitia.storage.models.data_models.CleanDataModel;
import com.cyvitia.storage.models.data_models.JunkItem;
import com.cyvitia.storage.models.data_models.OtherItem;

import java.util.ArrayList;

public class AppsCollector {

    private ArrayList<CleanDataModel> appModels;
    private ArrayList<AppDataModel> appDataModels;
    private boolean hasAppData = false;
    private StorageUsage stats;
    private AppDataCollection appsModel;
    private JunkItem junkModel;
    private ArrayList<OtherItem> folderModels;
    private ArrayList<MyFile> junkFiles = new ArrayList<>();
    private ArrayList<MyFile> cacheFiles = new ArrayList<>();
    private long junkBytes = 0;

    public AppsCollector(StorageUsage stats, AppDataCollection models) {
        // this() runs first so the lists and an empty junk item exist before the fields below are
        // filled.
        this();
        this.stats = stats;
        appsModel = models;
        appDataModels = models.getModels();
        stats.setUnknownBytes(models.getScannedSize());
    }

    public AppsCollector() {
        appModels = new ArrayList<>();
        appDataModels = new ArrayList<>();
        junkModel = new JunkItem();
        folderModels = new ArrayList<>();
    }

    /**
     * Replaces the junk item rather than adding to it, so only the last call's files and total
     * remain.
     */
    public void addJunk(final ArrayList<MyFile> junk, final long totalBytes) {
        junkModel = new JunkItem(R.string.junk_name);
        junkModel.setSelected(true);
        junkModel.setItems(junk, totalBytes);
    }

    public void addAppFile(MyFile file) {
        // The file name is the package key; a file whose name matches no package is ignored.
        if(appsModel.getByPackage() != null) {
            if(appsModel.getByPackage().get(file.getName()) != null) {
                String pkgName = file.getName();
                AppDataModel model = appsModel.getByPackage().get(pkgName);
                model.setFile(file.getFile());
                if(model.isCacheScanned()) {
                    hasAppData = true;
                    // The rescan uses the stats' audio files and the capacity read from
                    // StorageAvailability.
                    model.scan((ArrayList) stats.getAudioFiles(), stats.getCapacity());
                }
                appsModel.addModel(model);
            }
        }
    }

    /**
     * Rebuilt on each call in the order junk, apps, folders, with junk only when its size is
     * positive; for example junk size 0 and three app models give a list of three.
     */
    public ArrayList<CleanDataModel> getItems() {
        appModels = new ArrayList<>();
        if(junkModel.getSize() > 0) {
            appModels.add(junkModel);
        }
        appModels.addAll(appsModel.getModels());
        appModels.addAll(folderModels);
        return appModels;
    }

    public void setAppDataModels(ArrayList<AppDataModel> models) {
        appDataModels = models;
    }

    public StorageUsage getStats() {
        return stats;
    }

    public AppDataCollection getAppsModel() {
        return appsModel;
    }

    public ArrayList<AppDataModel> getAppDataModels() {
        return appDataModels;
    }

    public boolean isAppDataChanged() {
        return hasAppData;
    }

    public JunkItem getJunkModel() {
        return junkModel;
    }
}
