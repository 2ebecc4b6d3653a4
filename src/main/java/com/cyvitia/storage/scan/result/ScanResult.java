package com.cyvitia.storage.scan.result;

import com.cyvitia.storage.models.apps_models.AppsModel;
import com.cyvitia.storage.models.apps_models.DirModel;
import com.cyvitia.storage.models.apps_models.DownLoadModel;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds one scan's directory and download models plus the flat list shown to the user. clone() is
 * shallow: the copy shares items and every model with this instance.
 */
public class ScanResult implements Cloneable {

    private DirModel internalDir;
    private DirModel externalDir;
    private DirModel mediaDir;
    private DownLoadModel downloads;

    private ArrayList<AppsModel> apps;

    private ArrayList<MainModel> items = new ArrayList<>();

    /**
     * Names of directories to skip. Every value is true, so only whether a key is present matters.
     */
    public static final HashMap<String, Boolean> IGNORED_DIRS = new HashMap<>();

    static {
        IGNORED_DIRS.put(".Shared", true);
        IGNORED_DIRS.put(".trash", true);
        IGNORED_DIRS.put("Backups", true);
        IGNORED_DIRS.put("Databases", true);
        IGNORED_DIRS.put(".Statuses", true);
        IGNORED_DIRS.put("WhatsApp Voice Notes", true);
        IGNORED_DIRS.put(".thumbnails", true);
    }

    public ScanResult()
    {

    }

    /**
     * All five arguments must be non-null, since each is dereferenced. Rebuilds items in a fixed
     * order: internal, external, media, downloads, then apps.
     */
    public void populate(DirModel internal, DirModel external, DirModel media, DownLoadModel downloads, ArrayList<AppsModel> apps) {
        this.internalDir = internal;
        this.externalDir = external;
        this.mediaDir = media;
        this.downloads = downloads;
        this.apps = apps;

        items = new ArrayList<>();

        // A directory is listed only if it has children and a positive size. An empty or zero-byte
        // one is left out.
        if(hasEntries(internalDir.getChildren()) && internalDir.getSize() > 0) {
            items.add(internalDir); }
        if(hasEntries(externalDir.getChildren()) && externalDir.getSize() > 0) {
            items.add(externalDir); }
        if(hasEntries(mediaDir.getChildren()) && mediaDir.getSize() > 0) {
            items.add(mediaDir); }
        if (hasEntries(downloads.getFiles()) && downloads.getSize() > 0) {
            items.add(downloads); }
        // Apps are added one by one, with no size check.
        if (hasEntries(apps)) {
            items.addAll(apps); }
    }

    @Override public Object clone() throws CloneNotSupportedException { return super.clone(); }

    /**
     * Throws NullPointerException on a null list.
     */
    private boolean hasEntries(ArrayList arrayList) {
        return arrayList.size() > 0;
    }

    public ArrayList<MainModel> getItems() { return items; }
    public void setItems(ArrayList<MainModel> items) { this.items = items; }
    public DirModel getInternalDir() { return internalDir; }
    public void setInternalDir(DirModel internalDir) { this.internalDir = internalDir; }
    public DirModel getExternalDir() { return externalDir; }
    public void setExternalDir(DirModel externalDir) { this.externalDir = externalDir; }
    public DirModel getMediaDir() { return mediaDir; }
    public void setMediaDir(DirModel mediaDir) { this.mediaDir = mediaDir; }
    public DownLoadModel getDownloads() { return downloads; }
    public void setDownloads(DownLoadModel downloads) { this.downloads = downloads; }
    public ArrayList<AppsModel> getApps() { return apps; }
    public void setApps(ArrayList<AppsModel> apps) { this.apps = apps; }

}
