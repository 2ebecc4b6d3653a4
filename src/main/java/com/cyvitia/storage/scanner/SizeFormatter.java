/*
 * Formats a byte count with the largest binary unit that fits, where each unit is 1024 times the
 * one before.
 */
package com.cyvitia.storage.scanner;

import java.util.Locale;

/** Sizes for people: "512 B", "1.5 KB", "20.0 MB", "3.25 GB". */
public class SizeFormatter {

    public static String format(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Locale.US keeps the dot as the decimal mark, so 1536 bytes gives 1536 / 1024 = "1.5 KB".
        if (bytes < 1024L * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
