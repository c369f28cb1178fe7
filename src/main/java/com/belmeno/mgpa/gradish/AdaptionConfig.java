/*
 * Gives the "adaption" object of the current cloud config, or a new empty object, never null.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

/**
 * The game self-adaption part of the cloud config.
 */
public class AdaptionConfig {
    public static JSONObject getConfig() {
        JSONObject config = ConfigProvider.getConfigObj().optJSONObject("adaption");
        return config != null ? config : new JSONObject();
    }
}
