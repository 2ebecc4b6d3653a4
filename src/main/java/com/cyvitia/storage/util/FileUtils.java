/*
 * Walks folders recursively to list files, optionally filtered by extension. sizeOf adds up the
 * lengths of those files to size a folder, and toMyFile builds its record from that size. Deletion
 * clears a tree depth first before removing the folder itself.
 */
package com.cyvitia.storage.util;

import android.os.Environment;

import com.cyvitia.storage.models.MyFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** File listing, sizes and deletion. */
public class FileUtils {

    /**
     * Every file under root, recursively; with extensions given, only files with one of them.
     */
    public static List<File> listFiles(File root, String[] extensions) {
        List<File> result = new ArrayList<>();
        // A null root, or a folder that listFiles cannot read (it returns null), yields an empty
        // list instead of failing.
        File[] children = root == null ? null : root.listFiles();
        if (children == null) return result;
        // extensions must not be null, since Arrays.asList throws on it. An empty array turns the
        // filter off, as sizeOf relies on.
        List<String> wanted = Arrays.asList(extensions);
        for (File child : children) {
            if (child.isDirectory()) {
                result.addAll(listFiles(child, extensions));
            } else if (wanted.isEmpty() || wanted.contains(FileHelper.getExtension(child))) {
                result.add(child);
            }
        }
        return result;
    }

    /** A file record: path, size (a folder's whole content), extension, name. */
    public static MyFile toMyFile(File file) {
        return new MyFile(file, file.getPath(), sizeOf(file), FileHelper.getExtension(file), null,
                file.getName(), false);
    }

    public static long sizeOf(File file) {
        // A plain file's length is taken directly. A folder is summed over every nested file, so
        // its own entry size is never counted.
        if (!file.isDirectory()) return file.length();
        long size = 0;
        for (File child : listFiles(file, new String[0])) {
            size += child.length();
        }
        return size;
    }

    public static File getExternalDir() {
        return Environment.getExternalStorageDirectory();
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /** Deletes the folder with everything in it. */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete removes only empty folders. The results of
                // the inner deletes are ignored; only the final delete of dir is returned.
                if (child.isDirectory()) deleteDirectory(child);
                else child.delete();
            }
        }
        return dir.delete();
    }
}
