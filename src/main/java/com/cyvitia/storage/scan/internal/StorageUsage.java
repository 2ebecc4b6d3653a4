/*
 * Accumulates byte counts per storage category during a scan and formats them as text, while
 * total, available and capacity figures come from StorageAvailability on each call. The add
 * methods only add, so counts start at zero and grow across calls; unknownBytes is the only count
 * set outright. Subclasses override the space getters, and the text getters call them, so
 * formatted text follows the override.
 */
package com.cyvitia.storage.scan.internal;

import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.scanner.SizeFormatter;
import com.cyvitia.storage.scanner.StorageAvailability;

import java.util.ArrayList;
import java.util.List;

public class StorageUsage {

    /**
     * Per-category byte counters, starting at 0 and raised only by the add methods.
     */
    private long systemBytes = 0;
    private long cacheBytes = 0;
    private long mediaBytes = 0;
    private long documentBytes = 0;
    private long audioBytes = 0;
    private long unknownBytes = 0;
    private long trashBytes = 0;
    private long totalBytes = 0;

    /**
     * The getters return these lists themselves, so adding to a returned list changes this object.
     */
    private List<MyFile> systemFiles = new ArrayList<>();
    private List<MyFile> cacheFiles = new ArrayList<>();
    private List<MyFile> thumbnailFiles = new ArrayList<>();
    private List<MyFile> apkFiles = new ArrayList<>();
    private List<MyFile> mediaFiles = new ArrayList<>();
    private List<MyFile> otherFiles = new ArrayList<>();
    private List<MyFile> documentFiles = new ArrayList<>();
    private List<MyFile> audioFiles = new ArrayList<>();

    private long capacity;

    private String emptyText = "0";

    public void addSystemBytes(long sBytes) {
        systemBytes = systemBytes + sBytes;
    }

    public void addCacheBytes(long cBytes) {
        cacheBytes = cacheBytes + cBytes;
    }

    public void addMediaBytes(long mBytes) {
        mediaBytes = mediaBytes + mBytes;
    }

    public void addDocumentBytes(long dBytes) {
        documentBytes = documentBytes + dBytes;
    }

    public void addAudioBytes(long aBytes) {
        audioBytes = audioBytes + aBytes;
    }

    public void addTotalBytes(long tBytes) {
        totalBytes = totalBytes + tBytes;
    }

    /**
     * Read from StorageAvailability on every call; AppsCollector passes this value into each app
     * model's rescan.
     */
    public long getCapacity() {
        return StorageAvailability.capacity();
    }

    // Capacity minus all counted categories, never below zero
    public long getFreeBytes() {
        // Example: capacity 100 GB, system 10, cache 5, media 30, documents 15, audio 5 and
        // unknown 20 leaves 15 GB.
        long maxTotal = StorageAvailability.capacity();
        long result = maxTotal - (getSystemBytes()
                + getCacheBytes()
                + getMediaBytes()
                + getDocumentBytes()
                + getAudioBytes()
                + getUnknownBytes());

        if(result < 0) return 0;
        return result;
    }

    /**
     * Volume size from StorageAvailability. This differs from the scanned totalBytes, which
     * getTotalBytesText formats.
     */
    public long getTotalSpace() {
        return StorageAvailability.totalSpace();
    }

    /**
     * getTotalSpace is overridable, so InternalStorage's figure is the one formatted there.
     */
    public String getTotalText() {
        return formatSize(getTotalSpace());
    }

    public long getAvailableSpace() {
        return StorageAvailability.availableSpace();
    }

    public String getAvailableText() {
        return formatSize(getAvailableSpace());
    }

    public String formatSize(long size) {
        return SizeFormatter.format(size);
    }

    public List<MyFile> getSystemFiles() {
        return systemFiles;
    }

    public List<MyFile> getCacheFiles() {
        return cacheFiles;
    }

    public List<MyFile> getThumbnailFiles() {
        return thumbnailFiles;
    }

    public List<MyFile> getApkFiles() {
        return apkFiles;
    }

    public List<MyFile> getMediaFiles() {
        return mediaFiles;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * These format the stored counters through formatSize; getFreeText goes through getFreeBytes,
     * so it too follows any override.
     */
    public String getCacheText() {
        return formatSize(cacheBytes);
    }

    public String getMediaText() {
        return formatSize(mediaBytes);
    }

    public String getDocumentText() {
        return formatSize(documentBytes);
    }

    public String getAudioText() {
        return formatSize(audioBytes);
    }

    public String getFreeText() {
        return formatSize(getFreeBytes());
    }

    public String getUnknownText() {
        return formatSize(unknownBytes);
    }

    public String getTotalBytesText() {
        return formatSize(totalBytes);
    }

    public long getCacheBytes() {
        return cacheBytes;
    }

    public long getSystemBytes() {
        return systemBytes;
    }

    public long getMediaBytes() {
        return mediaBytes;
    }

    public long getDocumentBytes() {
        return documentBytes;
    }

    public long getAudioBytes() {
        return audioBytes;
    }

    public long getTrashBytes() {
        return trashBytes;
    }

    public long getUnknownBytes() {
        return unknownBytes;
    }

    /**
     * Replaces rather than adds; AppsCollector sets it from the apps collection's scanned size.
     */
    public void setUnknownBytes(long bytes) {
        unknownBytes = bytes;
    }

    public List<MyFile> getDocumentFiles() {
        return documentFiles;
    }

    public List<MyFile> getAudioFiles() {
        return audioFiles;
    }
}
