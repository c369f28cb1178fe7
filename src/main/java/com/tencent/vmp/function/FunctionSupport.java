/*
 * Checks two device capabilities and stores each as "true" or "false" in GameState's report data,
 * so that later reports carry them.
 */
package com.tencent.vmp.function;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.tencent.vmp.report.GameState;

/**
 * Records which device functions the SDK can use: the battery temperature broadcast and the
 * system's thermal status.
 */
public class FunctionSupport {
    private final Context context;

    public FunctionSupport(Context context) {
        this.context = context;
    }

    public void checkSupport() {
        // A null receiver only fetches the last sticky battery intent and registers nothing; the
        // result is null when no such intent has been sent yet.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        boolean batteryTemp = battery != null && battery.hasExtra(BatteryManager.EXTRA_TEMPERATURE);
        GameState.putReportData("support_battery_temp", String.valueOf(batteryTemp));
        // Thermal status calls in PowerManager exist from Android 10 (API 29) onward, so the
        // version check decides this flag.
        GameState.putReportData("support_thermal_status", String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q));
    }
}
