package com.cyvitia.storage.scan.observer;

import android.content.pm.IPackageStatsObserver;

import com.cyvitia.storage.models.AppInfo;

/**
 * Package stats callback that records which app it measures and whether the query was for cache
 * size.
 */
public abstract class SizeStatsObserver extends IPackageStatsObserver.Stub {

    private AppInfo target;
    private boolean forCache;

    public SizeStatsObserver(AppInfo target, boolean forCache) {
        this.target = target;
        this.forCache = forCache;
    }

    public AppInfo getTarget() {
        return target;
    }

    public boolean isForCache() {
        return forCache;
    }
}
