/*
 * Thin gate over android.util.Log. Each level writes only while the static enabled flag is true
 * and both tag and message are non-null; otherwise the call is dropped without error.
 */
package com.cyvitia.storage.util;

import android.util.Log;

public class Logger {
    /**
     * Public and mutable, so any code can turn off all four levels at runtime.
     */
    public static boolean enabled = true;

    public static void debug(String tag, String message) {
        if (enabled) {
            if (isLoggable(tag, message))
                Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            if (isLoggable(tag, message))
                Log.i(tag, message);
        }
    }

    public static void warning(String tag, String message, Throwable ex) {
        if (enabled) {
            if (isLoggable(tag, message))
                Log.w(tag, message, ex);
        }
    }

    public static void error(String tag, String message) {
        if (enabled) {
            if (isLoggable(tag, message))
                Log.e(tag, message);
        }
    }

    private static boolean isLoggable(String tag, String message) {
        return tag != null && message != null;
    }
}
