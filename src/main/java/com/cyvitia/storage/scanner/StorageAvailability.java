/*
 * Reads the mount state of the shared external volume, and the total and usable bytes of that
 * volume and of the data directory.
 */
package com.cyvitia.storage.scanner;

import android.os.Environment;

/** Size figures of the external (shared) volume and of the internal data volume. */
public class StorageAvailability {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the same figure as totalSpace(): the volume's full size, not what is free.
     */
    public static long capacity() {
        return totalSpace();
    }

    public static long totalSpace() {
        return Environment.getExternalStorageDirectory().getTotalSpace();
    }

    public static long availableSpace() {
        // getUsableSpace counts only space this process may use, so it can be below the volume's
        // free figure.
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static long internalCapacity() {
        return internalTotal();
    }

    public static long internalTotal() {
        return Environment.getDataDirectory().getTotalSpace();
    }

    public static long internalAvailable() {
        return Environment.getDataDirectory().getUsableSpace();
    }
}
