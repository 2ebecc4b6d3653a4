/*
 * Reads and writes boolean settings in the default shared preferences of the application context.
 */
package com.cyvitia.storage.util.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyvitia.storage.App;

/** The app's settings, kept in its default shared preferences. */
public class Prefs {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        preferences().edit().putBoolean(key, value).apply();
    }
}
