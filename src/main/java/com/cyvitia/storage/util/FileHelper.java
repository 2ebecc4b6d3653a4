package com.cyvitia.storage.util;

import java.io.File;

public class FileHelper {

    /** The text after the name's last dot ("a.tar.gz" gives "gz"); null for a name with none. */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }
}
