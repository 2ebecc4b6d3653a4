package com.cyvitia.storage.models.data_models;

import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.util.FileUtils;

import java.io.File;

import java.util.ArrayList;

/**
 * One row of the clean list: its files, their size, and whether it is checked for cleaning and
 * expanded in the list. Checked and selected are one flag: the list selects what Clean deletes.
 */
public abstract class CleanDataModel {

    protected ArrayList<MyFile> files = new ArrayList<>();
    protected long size = 0;
    private boolean checked = false;
    private boolean expanded = false;

    public ArrayList<MyFile> getFiles() {
        return files;
    }

    public long getSize() {
        return size;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSelected() {
        return isChecked();
    }

    public void setSelected(boolean selected) {
        setChecked(selected);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Lists every file under folder into this row and adds their sizes. */
    protected void addFolder(File folder) {
        for (File file : FileUtils.listFiles(folder, new String[0])) {
            MyFile myFile = FileUtils.toMyFile(file);
            files.add(myFile);
            size += myFile.getSize();
        }
    }
}
