package com.cyvitia.storage.models.apps_models;

import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;

import java.util.ArrayList;

/**
 * The Downloads model: starts with an empty file list and size 0; addFiles appends files.
 */
public class DownLoadModel extends MainModel {

    public DownLoadModel(String name) {
        super(name);
    }

    /** Appends files; their size is added separately with addSize. */
    public void addFiles(ArrayList<MyFile> files) {
        getFiles().addAll(files);
    }
}
