/*
 * Answers network questions from the active network that the system ConnectivityManager reports:
 * whether it is connected, its type name, and whether it is Wi-Fi.
 */
package com.gardenor.afast.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

    /**
     * Null when the connectivity service is unavailable or no network is active. Every caller
     * treats null as not connected.
     */
    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Whether any network is connected. */
    public static boolean checkNet(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    /** The connected network's type name (e.g. "WIFI", "MOBILE"), or "none". */
    public static String checkNetString(Context context) {
        NetworkInfo info = activeInfo(context);
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getTypeName();
    }

    public static boolean isWIFIConnection(Context context) {
        NetworkInfo info = activeInfo(context);
        // A connected network of another type, such as mobile, gives false.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
