/*
 * Collects per-app storage models from a scan. addModel keeps a list and a running byte total of
 * non-system apps, while indexModel separately fills lookup maps by package name and by app name.
 * Scanned and junk byte counts accumulate through their own add methods.
 */
package com.cyvitia.storage.models;

import com.cyvitia.storage.models.data_models.AppDataModel;
import com.cyvitia.storage.util.PackageFilter;

import java.util.ArrayList;
import java.util.HashMap;

public class AppDataCollection {

    private long totalSize = 0;
    private ArrayList<AppDataModel> models;
    private HashMap<String, AppDataModel> byPackage;
    private HashMap<String, AppDataModel> byName;
    private long junkSize = 0;
    private long scannedSize = 0;

    public AppDataCollection() {
        this.models = new ArrayList<>();
        this.byPackage = new HashMap<>();
        this.byName = new HashMap<>();
    }

    public void addModel(AppDataModel model) {
        if (models == null) return;
        // Apps that PackageFilter reports as system packages are left out of both the list and the
        // total; indexModel applies no such filter.
        if (!PackageFilter.isSystemPackage(model.getInfo().getPackageName())) {
            this.totalSize += model.getSize();
            this.models.add(model);
        }
    }

    public void indexModel(AppDataModel model) {
        // First model wins: a later model with the same package name, or the same display name,
        // does not replace the earlier entry.
        if (byPackage != null && byPackage.get(model.getInfo().getPackageName()) == null) {
            byPackage.put(model.getInfo().getPackageName(), model);
        }

        if (byName != null && byName.get(model.getInfo().getName()) == null) {
            byName.put(model.getInfo().getName(), model);
        }
    }

    public void addScannedSize(long size) {
        this.scannedSize += size;
    }

    public void addJunkSize(long size) {
        this.junkSize += size;
    }

    public ArrayList<AppDataModel> getModels() {
        return models;
    }

    public long getScannedSize() {
        return scannedSize;
    }

    public void setScannedSize(long scannedSize) {
        this.scannedSize = scannedSize;
    }

    public HashMap<String, AppDataModel> getByName() {
        return byName;
    }

    public HashMap<String, AppDataModel> getByPackage() {
        return byPackage;
    }
}
