/*
 * Tells whether Wi-Fi or mobile data is connected, asked through the application context. Any
 * exception while querying counts as offline and is reported.
 */
package com.cyvitia.storage.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvitia.storage.App;

public class NetworkUtils {
    public static boolean connectivityCheckEnabled = true;
    public static boolean networkLogEnabled = true;

    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // && binds before ||, so each network is null-checked before isConnected. Other
            // transports, such as Ethernet, are not considered.
            if (wifiNetwork != null && wifiNetwork.isConnected() || mobileNetwork != null && mobileNetwork.isConnected()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            CrashReporter.logException(e);
            return false;
        }
    }
}
