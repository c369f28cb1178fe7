/*
 * Classifies the device's active network as none, Wi-Fi, mobile or other, and returns one of the
 * four int constants.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /**
     * These are the codes callers compare against. OTHER covers every connected type that is
     * neither Wi-Fi nor mobile, such as Ethernet.
     */
    public static final int NETWORK_TYPE_NONE = 0;
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_MOBILE = 2;
    public static final int NETWORK_TYPE_OTHER = 3;

    /**
     * The type of the active network; NETWORK_TYPE_NONE when none is connected or it cannot be read.
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // A network that exists but is still connecting counts as none.
            if (info == null || !info.isConnected()) {
                return NETWORK_TYPE_NONE;
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return NETWORK_TYPE_WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    return NETWORK_TYPE_MOBILE;
                default:
                    return NETWORK_TYPE_OTHER;
            }
        } catch (Exception e) {
            // Any failure, such as a missing network-state permission, is reported as no network
            // instead of being thrown.
            return NETWORK_TYPE_NONE;
        }
    }
}
