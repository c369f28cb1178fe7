/*
 * Looks up one optimisation string in the shared loaded config, first by game package and then by
 * device model, and records why a lookup failed as a ReturnCode. Call parse after
 * PerfConfigBuilder has loaded a config; getResult and getOptCfg report the latest parse.
 */
package com.tencent.vmp.json;

import com.tencent.vmp.report.ReturnCode;

import org.json.JSONObject;

/**
 * The per-device optimisation config: the loaded config's "optCfg" entry for the game package,
 * then for the model within it. A closed file on the device turns it off.
 */
public class OptCfgParser {
    /**
     * Stays ERROR_CONFIG_LOAD_FAILED when no config is loaded or the config has no "optCfg"
     * object.
     */
    private ReturnCode result = ReturnCode.ERROR_CONFIG_LOAD_FAILED;
    /**
     * A failed parse does not clear this, so it keeps the value from an earlier success.
     */
    private String optCfg = "";

    public boolean parse(boolean closedFile, String packageName, String model) {
        if (closedFile) {
            result = ReturnCode.ERROR_SDK_CLOSED;
            return false;
        }
        JSONObject all = PerfConfigBuilder.object("optCfg");
        if (all == null) {
            return false;
        }
        JSONObject game = all.optJSONObject(packageName);
        if (game == null || !game.has(model)) {
            result = ReturnCode.ERROR_STRATEGY_NOT_FOUND;
            return false;
        }
        // A non-string value under the model comes back as its text form.
        optCfg = game.optString(model);
        result = ReturnCode.VMP_SUCCESS;
        return true;
    }

    public ReturnCode getResult() {
        return result;
    }

    public String getOptCfg() {
        return optCfg;
    }
}
