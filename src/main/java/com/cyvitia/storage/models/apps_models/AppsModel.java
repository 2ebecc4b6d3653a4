/*
 * Keeps an app's data model beside the name passed to MainModel, plus a folder list that callers
 * fill through the returned reference.
 */
package com.cyvitia.storage.models.apps_models;

import com.cyvitia.storage.models.apps_models.main_model.MainModel;
import com.cyvitia.storage.models.data_models.AppDataModel;

import java.util.ArrayList;

/** An app's media entry: the app and its image and video folders. */
public class AppsModel extends MainModel {

    private AppDataModel appData;
    private ArrayList<MainModel> folders = new ArrayList<>();

    public AppsModel(AppDataModel appData, String name) {
        super(name);
        this.appData = appData;
    }

    public ArrayList<MainModel> getFolders() {
        return folders;
    }

    /**
     * Returns the same list as getFolders, not a copy.
     */
    public ArrayList<MainModel> getItems() {
        return getFolders();
    }

    public AppDataModel getAppData() {
        return appData;
    }
}
