/*
 * Stateless checks, through one shared instance, for attached presentation displays and Wi-Fi
 * concurrency support, read from system services on every call.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.belmeno.mgpa.toolkit.util.AppUtil;

/**
 * Wi-Fi facts read live: wireless display (a presentation display is attached) and dual Wi-Fi.
 */
public class WifiState {
    public static final WifiState instance = new WifiState();

    public boolean isWirelessDisplaying() {
        DisplayManager dm = (DisplayManager) AppUtil.getAppContext().getSystemService(Context.DISPLAY_SERVICE);
        // A missing display service gives false.
        return dm != null && dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
    }

    /**
     * 1 when the device can hold two Wi-Fi connections for internet at once, else 0.
     */
    public int getDualWifiState() {
        WifiManager wm = (WifiManager) AppUtil.getAppContext().getSystemService(Context.WIFI_SERVICE);
        // The concurrency query exists only from Android 13 (API 33), so older versions return 0
        // before reaching it.
        if (wm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return 0;
        }
        return wm.isStaConcurrencyForMultiInternetSupported() ? 1 : 0;
    }
}
