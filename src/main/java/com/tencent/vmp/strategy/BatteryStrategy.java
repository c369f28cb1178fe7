/*
 * Looks the game up in the config's battery section once, at construction, and keeps the two
 * thresholds; the result stays strategy-not-found, and both thresholds 0, unless the game's entry
 * has both keys.
 */
package com.tencent.vmp.strategy;

import com.tencent.vmp.json.PerfConfigBuilder;
import com.tencent.vmp.report.ReturnCode;

import org.json.JSONObject;

/**
 * The game's battery temperature thresholds (in degrees Celsius) from the loaded config's
 * "batteryStrategy": {"<game>": {"start": 45, "stop": 40}}.
 */
public class BatteryStrategy {
    private ReturnCode result = ReturnCode.ERROR_STRATEGY_NOT_FOUND;
    private float startThreshold = 0;
    private float stopThreshold = 0;

    public BatteryStrategy(String gameName) {
        JSONObject all = PerfConfigBuilder.object("batteryStrategy");
        JSONObject game = all == null ? null : all.optJSONObject(gameName);
        if (game != null && game.has("start") && game.has("stop")) {
            // optDouble also reads numeric strings ("45" gives 45.0) and gives NaN for other
            // values, which the float cast keeps as NaN.
            startThreshold = (float) game.optDouble("start");
            stopThreshold = (float) game.optDouble("stop");
            result = ReturnCode.VMP_SUCCESS;
        }
    }

    public boolean isEnabled() {
        return result == ReturnCode.VMP_SUCCESS;
    }

    public ReturnCode getResult() {
        return result;
    }

    public float getStartThreshold() {
        return startThreshold;
    }

    public float getStopThreshold() {
        return stopThreshold;
    }
}
