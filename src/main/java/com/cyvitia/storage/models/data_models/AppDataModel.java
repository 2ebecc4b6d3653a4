package com.cyvitia.storage.models.data_models;

import com.cyvitia.storage.models.AppInfo;
import com.cyvitia.storage.models.MyFile;

import java.io.File;
import java.util.ArrayList;

/**
 * One installed app: its code, data and cache sizes from the size query, and the files of its
 * Android/data folder, which are what the junk cleaner deletes. Larger rows sort first.
 */
public class AppDataModel extends CleanDataModel implements Comparable<AppDataModel> {

    private AppInfo info;
    private long codeSize;
    private long dataSize;
    private long cacheSize;
    private File cacheDir;
    private File file;
    private boolean whatsApp;
    private boolean sized;

    public AppDataModel() {
    }

    public AppDataModel(AppInfo info, long dataSize, long cacheSize, long codeSize, File cacheDir) {
        setStats(info, codeSize, dataSize, cacheSize, cacheDir);
    }

    public void setStats(AppInfo info, long appBytes, long dataBytes, long cacheBytes, File cacheDir) {
        this.info = info;
        this.codeSize = appBytes;
        this.dataSize = dataBytes;
        this.cacheSize = cacheBytes;
        this.cacheDir = cacheDir;
        this.sized = true;
    }

    public AppInfo getAppInfo() {
        return info;
    }

    public AppInfo getInfo() {
        return getAppInfo();
    }

    public long getTotalSize() {
        return codeSize + dataSize + cacheSize;
    }

    public long getJunkSize() {
        return cacheSize;
    }

    public void setWhatsApp(boolean whatsApp) {
        this.whatsApp = whatsApp;
    }

    /** Marked apps are the ones the memory clean stops. */
    public void setMarked(boolean marked) {
        setChecked(marked);
    }

    public void setFile(File file) {
        this.file = file;
    }

    /** True once the size query has filled the model, so its folder can be scanned. */
    public boolean isCacheScanned() {
        return sized;
    }

    /**
     * Lists the files of the app's Android/data folder; WhatsApp also gets the audio files found
     * on storage.
     */
    public void scan(ArrayList<MyFile> audioFiles, long capacity) {
        files = new ArrayList<>();
        size = 0;
        if (file != null) addFolder(file);
        if (whatsApp && audioFiles != null) setAudioFiles(audioFiles);
    }

    public void setAudioFiles(ArrayList<MyFile> audioFiles) {
        for (MyFile audio : audioFiles) {
            files.add(audio);
            size += audio.getSize();
        }
    }

    @Override
    public int compareTo(AppDataModel other) {
        return Long.compare(other.getSize(), getSize());
    }
}
