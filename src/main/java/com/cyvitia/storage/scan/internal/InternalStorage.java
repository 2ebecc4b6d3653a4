/*
 * Internal-storage version of StorageUsage that reads total, available and capacity figures for
 * internal storage from StorageAvailability.
 */
package com.cyvitia.storage.scan.internal;

import com.cyvitia.storage.scanner.StorageAvailability;

public class InternalStorage extends StorageUsage {

    private boolean loaded = false;

    @Override
    public long getTotalSpace() {
        return StorageAvailability.internalTotal();
    }

    @Override
    public long getAvailableSpace() {
        return StorageAvailability.internalAvailable();
    }

    @Override
    public String getTotalText() {
        return formatSize(getTotalSpace());
    }

    @Override
    public String getAvailableText() {
        return formatSize(getAvailableSpace());
    }


    /**
     * Unlike the base class, audio bytes are not subtracted; capacity 64 GB with system 8, cache
     * 2, media 20, documents 4 and unknown 10 leaves 20 GB, and a sum above capacity returns 0.
     */
    @Override
    public long getFreeBytes() {
        long maxTotal = StorageAvailability.internalCapacity();
        long result = maxTotal - (getSystemBytes()
                + getCacheBytes()
                + getMediaBytes()
                + getDocumentBytes()
                + getUnknownBytes());

        if(result < 0) return 0;
        return result;
    }

}
