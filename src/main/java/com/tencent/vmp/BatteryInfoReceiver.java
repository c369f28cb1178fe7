/*
 * Stores each battery broadcast's temperature for getTemperature. When the strategy is enabled and
 * a callback is set, it flips between LOW and GameState's mode through GCallBack, and the lowered
 * flag makes each threshold crossing fire only once.
 */
package com.tencent.vmp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.tencent.vmp.report.GameState;

/**
 * Keeps the battery temperature of the last BATTERY_CHANGED. With the battery strategy on, it
 * asks the game for "LOW" effects once the temperature reaches the start threshold and for the
 * game's own mode again once it is back at the stop threshold.
 */
public class BatteryInfoReceiver extends BroadcastReceiver {
    /**
     * Tenths of a degree as broadcast, and -1 until a valid reading arrives. It is volatile
     * because getTemperature may run on a different thread from onReceive.
     */
    private volatile int temperature = -1;
    private boolean strategyEnabled = false;
    private float startThreshold;
    private float stopThreshold;
    private GCallBack callBack;
    /**
     * True while LOW is in force, so a switch is not repeated on every broadcast.
     */
    private boolean lowered = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        int tenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        if (tenths < 0) {
            return;
        }
        this.temperature = tenths;
        if (!strategyEnabled || callBack == null) {
            return;
        }
        // Example: 415 tenths is 41.5; with thresholds 40 and 38 this asks for LOW, and nothing
        // switches back until a reading of 38.0 or less.
        float celsius = tenths / 10f;
        if (!lowered && celsius >= startThreshold) {
            lowered = true;
            callBack.changeSpecialEffects("LOW");
        } else if (lowered && celsius <= stopThreshold) {
            lowered = false;
            // Restores the mode that GameState reports at this moment.
            callBack.changeSpecialEffects(GameState.getMode());
        }
    }

    /**
     * Degrees Celsius, "-1" before the first broadcast.
     */
    public String getTemperature() {
        int tenths = this.temperature;
        return tenths < 0 ? "-1" : String.valueOf(tenths / 10f);
    }

    public void setStrategyEnabled(boolean strategyEnabled) {
        this.strategyEnabled = strategyEnabled;
    }

    public void setThresholds(float start, float stop) {
        this.startThreshold = start;
        this.stopThreshold = stop;
    }

    public void setCallBack(GCallBack callBack) {
        this.callBack = callBack;
    }
}
