/*
 * Treats a package as system if it equals one of four exact names or contains "com.google.android"
 * or "com.android" anywhere, as "com.android.settings" does. A null name throws
 * NullPointerException.
 */
package com.cyvitia.storage.util;

public class PackageFilter{
    public static boolean isSystemPackage(String packageName) {
        if (packageName.equals("com.cyvitia.storage")
                || packageName.equals("com.testm.app")
                || packageName.equals("com.testm.app.paid")
                || packageName.equals("com.testm.labz")
                || packageName.contains("com.google.android")
                || packageName.contains("com.android")) {
            return true;
        }
        return false;
    }
}
