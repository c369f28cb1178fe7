/*
 * Gives the "vendor" object of the current cloud config, or a new empty object, never null.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

/**
 * The vendor part of the cloud config.
 */
public class VendorConfig {
    public static JSONObject getConfig() {
        JSONObject config = ConfigProvider.getConfigObj().optJSONObject("vendor");
        return config != null ? config : new JSONObject();
    }
}
