/*
 * Groups scanned entries into files and directories with a byte total; the no-argument form starts
 * with two empty lists and size 0.
 */
package com.cyvitia.storage.models;

import java.util.ArrayList;

public class FileGroup {

    private ArrayList<MyFile> files, directories;
    private long size;

    public FileGroup(ArrayList<MyFile> files, ArrayList<MyFile> directories, long size) {
        this.files = files;
        this.directories = directories;
        // The size is stored as given and never recomputed from the lists.
        this.size = size;
    }

    public FileGroup() {
        this.files = new ArrayList<>();
        this.directories = new ArrayList<>();
        this.size = 0;
    }

    public ArrayList<MyFile> getFiles() {
        return files;
    }

    public ArrayList<MyFile> getDirectories() {
        return directories;
    }

    public long getSize() {
        return this.size;
    }
}
