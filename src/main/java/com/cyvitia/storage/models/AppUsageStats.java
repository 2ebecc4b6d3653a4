/*
 * Value holder for app usage results: an enabled flag, a ratio, the app list and a per-app usage
 * map keyed by AppDataModel.
 */
package com.cyvitia.storage.models;

import com.cyvitia.storage.models.data_models.AppDataModel;

import java.util.ArrayList;
import java.util.HashMap;

public class AppUsageStats {

    private boolean enabled;
    private ArrayList<AppDataModel> apps;
    private HashMap<AppDataModel, Float> usage;
    private float ratio;

    public AppUsageStats() {
    }

    public AppUsageStats(boolean enabled, float ratio, ArrayList<AppDataModel> apps, HashMap<AppDataModel, Float> usage) {
        this.enabled = enabled;
        this.ratio = ratio;
        // The list and map are stored by reference, so later changes by the caller show through
        // getApps.
        this.apps = apps;
        this.usage = usage;
    }

    public ArrayList<AppDataModel> getApps() {
        return apps;
    }
}
