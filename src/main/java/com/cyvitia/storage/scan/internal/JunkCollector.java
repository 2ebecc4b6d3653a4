/*
 * Builds the junk entry and a list of non-system folders for internal storage and returns them as
 * clean-data models, with junk first.
 */
package com.cyvitia.storage.scan.internal;

import com.cyvitia.storage.R;
import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.models.data_models.CleanDataModel;
import com.cyvitia.storage.models.data_models.JunkItem;
import com.cyvitia.storage.models.data_models.OtherItem;
import com.cyvitia.storage.util.PackageFilter;

import java.io.File;
import java.util.ArrayList;

public class JunkCollector {

    private ArrayList<CleanDataModel> models;
    private InternalStorage stats;
    private JunkItem junkModel;
    private ArrayList<OtherItem> folderModels;

    public JunkCollector(InternalStorage stats) {
        // this() runs first, so the default InternalStorage it creates is then replaced by the
        // given stats.
        this();
        this.stats = stats;
    }

    public JunkCollector() {
        models = new ArrayList<>();
        stats = new InternalStorage();
        junkModel = new JunkItem();
        folderModels = new ArrayList<>();
    }

    public void addJunkFiles(ArrayList<MyFile> files) {
        junkModel = new JunkItem(R.string.junk_name);
        junkModel.setSelected(true);
        // The junk total comes from the stats' totalBytes, not from the sizes of the files passed
        // in.
        junkModel.setItems(files, stats.getTotalBytes());
    }

    public void addFolder(MyFile folder) {
        String name = folder.getName();
        // listFiles returns null for a non-directory or on an I/O error; such folders and empty
        // ones are skipped, as are names PackageFilter reports as system packages.
        File[] childFiles = folder.getFile().listFiles();
        if (childFiles != null && childFiles.length > 0) {
            if(!PackageFilter.isSystemPackage(name)) {
                OtherItem model = new OtherItem(name);
                model.setFile(folder.getFile());
                folderModels.add(model);
            }
        }
    }

    /**
     * Rebuilt on each call; the junk item is always included, even when empty, unlike
     * AppsCollector.getItems.
     */
    public ArrayList<CleanDataModel> getModels() {
        models = new ArrayList<>();
        models.add(junkModel);
        models.addAll(folderModels);
        return models;
    }

    public InternalStorage getStats() {
        return stats;
    }
}
