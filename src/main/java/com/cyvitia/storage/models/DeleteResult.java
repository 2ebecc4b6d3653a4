package com.cyvitia.storage.models;

import java.util.ArrayList;

public class DeleteResult {
    private ArrayList<MyFile> keptCopies;
    private ArrayList<MyFile> keptFiles;
    private ArrayList<MyFile> failedFiles;
    private long totalSize;

    /**
     * Arguments come in the order kept, copies, size, failed, not field order. totalSize is stored
     * as given, not summed from the lists.
     */
    public DeleteResult(ArrayList<MyFile> keptFiles, ArrayList<MyFile> keptCopies, long totalSize, ArrayList<MyFile> failedFiles) {
        this.keptFiles = keptFiles;
        this.keptCopies = keptCopies;
        this.totalSize = totalSize;
        this.failedFiles = failedFiles;
    }

    public ArrayList<MyFile> getKeptCopies() {
        return keptCopies;
    }

    public ArrayList<MyFile> getFailedFiles() {
        return failedFiles;
    }

    public ArrayList<MyFile> getKeptFiles() {
        return keptFiles;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
