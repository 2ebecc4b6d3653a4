package com.cyvitia.storage.scan.observer;

import android.content.pm.IPackageStatsObserver;

import com.cyvitia.storage.models.AppInfo;

/**
 * Package stats callback that records which app it measures and whether it is the last app
 * queried.
 */
public abstract class SizeStatsObserver extends IPackageStatsObserver.Stub {

    private AppInfo target;
    private boolean lastItem;

    public SizeStatsObserver(AppInfo target, boolean lastItem) {
        this.target = target;
        this.lastItem = lastItem;
    }

    public AppInfo getTarget() {
        return target;
    }

    public boolean isLastItem() {
        return lastItem;
    }
}
