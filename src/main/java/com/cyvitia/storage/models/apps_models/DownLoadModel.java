package com.cyvitia.storage.models.apps_models;

import com.cyvitia.storage.models.apps_models.main_model.MainModel;

/**
 * Adds nothing to MainModel; starts with an empty file list and size 0.
 */
public class DownLoadModel extends MainModel {

    public DownLoadModel(String name) {
        super(name);
    }
}
