/*
 * Methods HomePresenter calls to push storage stats, bar weights, pie data and loader state to the
 * screen; HomeFragment implements them, and all calls arrive on the main thread.
 */
package com.cyvitia.storage.fragments.home_fragment;

import com.cyvitia.storage.mvp.PresenterHost;
import com.cyvitia.storage.scan.internal.StorageUsage;
import com.github.mikephil.charting.data.PieData;

public interface HomeView extends PresenterHost {

    void showStorage(StorageUsage storage);

    void showPieChart(PieData data);

    void showGraphWeights(StorageUsage stats);

    void showStorageLabels(StorageUsage stats);

    void showMemoryLoading();

    void hideMemoryLoading();

    void onMemoryCleaned();

    void showCleanStart();

    void showCleanEnd();
}
