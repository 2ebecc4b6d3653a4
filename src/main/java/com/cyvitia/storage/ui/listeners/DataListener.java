/*
 * Receives a list of CleanDataModel entries through onDataLoaded.
 */
package com.cyvitia.storage.ui.listeners;

import java.util.ArrayList;

import com.cyvitia.storage.models.data_models.CleanDataModel;

public interface DataListener {
    void onDataLoaded(ArrayList<CleanDataModel> dataList);
}
