package com.cyvitia.storage.models.data_models;

import java.io.File;

/** A top-level folder of external storage with all its files. */
public class OtherItem extends CleanDataModel {

    private String name;

    public OtherItem(String name) {
        this.name = name;
    }

    public void setFile(File folder) {
        addFolder(folder);
    }

    public String getName() {
        return name;
    }
}
