/*
 * Callbacks AppsPresenter makes on the apps screen: loading start and end, an error as a string
 * resource id, the adapter to display, and the collector and scan result to keep.
 */
package com.cyvitia.storage.fragments.dashboard_fragment;

import com.cyvitia.storage.ui.appclean.AppCleanAdapter;
import com.cyvitia.storage.mvp.PresenterHost;
import com.cyvitia.storage.scan.internal.AppsCollector;
import com.cyvitia.storage.scan.result.ScanResult;

public interface AppsView extends PresenterHost {
    void showError(int id);
    void showAdapter(AppCleanAdapter adapter);
    void showScanResult(ScanResult scanResult);
    void showAppsCollector(AppsCollector collector);
    void showLoading();
    void hideLoading();
}
