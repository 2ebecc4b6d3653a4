/*
 * Holds the categories of a media scan, images, videos, music, downloads and apps, and the flat
 * item list the apps screen displays. populate stores the parts and rebuilds items, keeping only
 * categories with entries and, for the folder and download categories, a positive size. clone is
 * Object's shallow copy, so a clone shares its models and items list with the original.
 */
package com.cyvitia.storage.scan.result;

import com.cyvitia.storage.models.apps_models.AppsModel;
import com.cyvitia.storage.models.apps_models.DirModel;
import com.cyvitia.storage.models.apps_models.DownLoadModel;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanResult implements Cloneable {

    private DirModel imagesDir;
    private DirModel videosDir;
    private DirModel musicDir;
    private DownLoadModel downloads;

    private ArrayList<AppsModel> apps;

    private ArrayList<MainModel> items = new ArrayList<>();

    /**
     * Static map shared by all users of the class, keyed by directory name; every value put here
     * is true.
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
     * order: images, videos, music, downloads, then apps.
     */
    public void populate(DirModel images, DirModel videos, DirModel music, DownLoadModel downloads, ArrayList<AppsModel> apps) {
        this.imagesDir = images;
        this.videosDir = videos;
        this.musicDir = music;
        this.downloads = downloads;
        this.apps = apps;

        // A new list on each call, so items from an earlier populate never carry over.
        items = new ArrayList<>();

        // Example: images with four children and 2 MB, videos with children but size 0, empty
        // music, downloads with one 5 KB file and two apps give items images, downloads, app one,
        // app two.
        if(hasEntries(imagesDir.getChildren()) && imagesDir.getSize() > 0) {
            items.add(imagesDir); }
        if(hasEntries(videosDir.getChildren()) && videosDir.getSize() > 0) {
            items.add(videosDir); }
        if(hasEntries(musicDir.getChildren()) && musicDir.getSize() > 0) {
            items.add(musicDir); }
        if (hasEntries(downloads.getFiles()) && downloads.getSize() > 0) {
            items.add(downloads); }
        // Apps are added whole with no per-app size check, unlike the categories above.
        if (hasEntries(apps)) {
            items.addAll(apps); }
    }

    @Override public Object clone() throws CloneNotSupportedException { return super.clone(); }

    /**
     * A null list throws NullPointerException here, so populate needs every list non-null.
     */
    private boolean hasEntries(ArrayList arrayList) {
        return arrayList.size() > 0;
    }

    public ArrayList<MainModel> getItems() { return items; }
    /**
     * Replaces the list without touching the category fields, so items and those fields can then
     * differ.
     */
    public void setItems(ArrayList<MainModel> items) { this.items = items; }
    public DirModel getImagesDir() { return imagesDir; }
    public void setImagesDir(DirModel imagesDir) { this.imagesDir = imagesDir; }
    public DirModel getVideosDir() { return videosDir; }
    public void setVideosDir(DirModel videosDir) { this.videosDir = videosDir; }
    public DirModel getMusicDir() { return musicDir; }
    public void setMusicDir(DirModel musicDir) { this.musicDir = musicDir; }
    public DownLoadModel getDownloads() { return downloads; }
    public void setDownloads(DownLoadModel downloads) { this.downloads = downloads; }
    public ArrayList<AppsModel> getApps() { return apps; }
    public void setApps(ArrayList<AppsModel> apps) { this.apps = apps; }

}
