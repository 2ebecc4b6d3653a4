package com.cyvitia.storage.models;

import java.util.ArrayList;

public class DeleteResult {
    private ArrayList<MyFile> cacheFiles;
    private ArrayList<MyFile> apkFiles;
    private ArrayList<MyFile> junkFiles;
    private long totalSize;

    /**
     * Arguments come in the order apk, cache, size, junk, not field order. totalSize is stored as
     * given, not summed from the lists.
     */
    public DeleteResult(ArrayList<MyFile> apkFiles, ArrayList<MyFile> cacheFiles, long totalSize, ArrayList<MyFile> junkFiles) {
        this.apkFiles = apkFiles;
        this.cacheFiles = cacheFiles;
        this.totalSize = totalSize;
        this.junkFiles = junkFiles;
    }

    public ArrayList<MyFile> getCacheFiles() {
        return cacheFiles;
    }

    public ArrayList<MyFile> getJunkFiles() {
        return junkFiles;
    }

    public ArrayList<MyFile> getApkFiles() {
        return apkFiles;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
