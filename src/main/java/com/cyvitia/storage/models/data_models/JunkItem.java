package com.cyvitia.storage.models.data_models;

import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.scanner.SizeFormatter;

import java.util.ArrayList;

/** The junk row: log and temp files and thumbnails. */
public class JunkItem extends CleanDataModel {

    private int titleRes;

    public JunkItem() {
    }

    public JunkItem(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setItems(ArrayList<MyFile> files, long totalBytes) {
        this.files = files;
        this.size = totalBytes;
    }

    /** The junk files themselves: what is added here is shown and deleted with the row. */
    public ArrayList<MyFile> getByPackage() {
        return files;
    }

    public void addJunkSize(long bytes) {
        size += bytes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public String getSizeText() {
        return SizeFormatter.format(getSize());
    }
}
