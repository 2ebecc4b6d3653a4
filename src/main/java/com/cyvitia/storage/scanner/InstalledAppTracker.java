package com.cyvitia.storage.scanner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cyvitia.storage.models.AppInfo;

import java.util.ArrayList;

/**
 * The installed apps, loaded once at start so the scans can reuse the list. The label holds the
 * package name, which the size queries take; the name is what the user sees.
 */
public class InstalledAppTracker {

    private final Context context;
    private ArrayList<AppInfo> apps;

    public InstalledAppTracker(Context context) {
        this.context = context;
    }

    public void start() {
        loadApps();
    }

    public ArrayList<AppInfo> getApps() {
        return apps;
    }

    public ArrayList<AppInfo> loadApps() {
        PackageManager pm = context.getPackageManager();
        ArrayList<AppInfo> result = new ArrayList<>();
        for (PackageInfo pkg : pm.getInstalledPackages(0)) {
            ApplicationInfo appInfo = pkg.applicationInfo;
            AppInfo info = new AppInfo();
            info.setPackageName(pkg.packageName);
            info.setLabel(pkg.packageName);
            info.setName(appInfo == null ? pkg.packageName : String.valueOf(appInfo.loadLabel(pm)));
            info.setPath(appInfo == null ? "" : appInfo.sourceDir);
            result.add(info);
        }
        apps = result;
        return result;
    }
}
