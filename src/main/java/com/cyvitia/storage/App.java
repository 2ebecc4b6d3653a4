package com.cyvitia.storage;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.SdkClient;

import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.models.data_models.AppDataModel;
import com.cyvitia.storage.scanner.InstalledAppTracker;
import com.cyvitia.storage.util.Logger;
import com.cyvitia.storage.util.ResourceManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The application: a singleton reachable from any screen, which holds the app-wide state (the
 * installed-app tracker, the running apps, the shared items) and shows the loading dialogs on the
 * main activity. Screen and event tracking goes to the log.
 */
public class App extends Application {

    public static boolean isDebug = false;

    private static App instance;

    private InstalledAppTracker installedAppTracker;
    private ResourceManager resourceManager = new ResourceManager();
    private ArrayList<AppDataModel> runningApps = new ArrayList<>();
    private ArrayList items;
    private boolean firstLaunch = true;
    private boolean cleaningStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        startCampaignSdk();
    }

    /**
     * Starts the campaign SDK with the keys of res/values/sdk.xml. A server setting (or the
     * sdk.server system property) points all of its servers at that HOST:PORT over plain HTTP.
     */
    private void startCampaignSdk() {
        String server = System.getProperty("sdk.server", getString(R.string.sdk_server));
        if (!server.isEmpty()) {
            try {
                SdkClient.setEnvironment("QA");
                SdkClient.updateServers(new JSONObject().put("api_server", server)
                        .put("stats_server", server).put("app_server", server).put("assets_server", server));
            } catch (Exception e) {
                Logger.error("App", "Bad SDK server setting " + server);
            }
        }
        ABBI.start(getString(R.string.sdk_app_id), getString(R.string.sdk_app_key), this);
    }

    public static App getInstance() {
        return instance;
    }

    public static App getApp() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * Readies the per-run state before the first screen: the first launch flag is set and no
     * items are shared yet.
     */
    public void prepare() {
        firstLaunch = true;
        items = null;
    }

    public void trackScreen(String screenName) {
        Logger.info("Analytics", "screen " + screenName);
    }

    public void sendScreenView(String screenName) {
        trackScreen(screenName);
    }

    public void trackEvent(String screen, String category, String action, String label) {
        Logger.info("Analytics", "event " + screen + " / " + category + " / " + action + " / " + label);
    }

    public void sendEvent(String screen, String category, String action, String label) {
        trackEvent(screen, category, action, label);
    }

    public InstalledAppTracker getInstalledAppTracker() {
        return installedAppTracker;
    }

    public void setInstalledAppTracker(InstalledAppTracker installedAppTracker) {
        this.installedAppTracker = installedAppTracker;
    }

    /** The loading dialogs are shown on this activity. */
    public void attachActivity(MainActivity activity) {
        resourceManager.attach(activity);
    }

    public void registerActivity(MainActivity activity) {
        attachActivity(activity);
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void showLoader() {
        resourceManager.showScanProgress();
    }

    public void hideLoader() {
        resourceManager.dismiss();
    }

    public void startTimer() {
        showLoader();
    }

    public void stopTimer() {
        hideLoader();
    }

    public void showMemoryLoader() {
        showLoader();
    }

    public void hideMemoryLoader() {
        hideLoader();
    }

    public void notifyLoading() {
        showLoader();
    }

    public void notifyEmpty() {
        hideLoader();
    }

    /** Files are being deleted: the clean animation shows until the reloaded content. */
    public void notifyDeleteDone() {
        resourceManager.showCleanProgress();
    }

    public void notifyContent() {
        hideLoader();
    }

    public ArrayList<AppDataModel> getRunningApps() {
        return runningApps;
    }

    public void setRunningApps(ArrayList<AppDataModel> runningApps) {
        this.runningApps = runningApps;
    }

    /** Usage access lets the app read other apps' storage statistics. */
    public boolean hasUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public void setCleaningStarted(boolean cleaningStarted) {
        this.cleaningStarted = cleaningStarted;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }
}
