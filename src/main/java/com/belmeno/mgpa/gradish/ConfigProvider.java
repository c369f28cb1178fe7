/*
 * Parses the cloud config text and publishes it in three places. Feature switches are set by
 * reflection, the typed config goes into SdkConfigHolder, and the raw JSON is what getConfigObj()
 * and the section readers return.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The SDK's cloud config: load() parses it into SdkConfigHolder and the feature switches of
 * DataRecorder.FeatureStatus ("features": {"bgPreDownload": true, ...}).
 */
public class ConfigProvider {
    private static final String TAG = LogTagPrefix.PREFIX + "-ConfigProvider";
    private static volatile JSONObject sConfig = new JSONObject();

    public static JSONObject getConfigObj() {
        return sConfig;
    }

    public static void load(String cloudConfig) throws JSONException {
        // Invalid JSON throws here, before anything has changed.
        JSONObject json = new JSONObject(cloudConfig);
        JSONObject features = json.optJSONObject("features");
        if (features != null) {
            for (Iterator<String> it = features.keys(); it.hasNext(); ) {
                String name = it.next();
                try {
                    // Sets the public static boolean field named after the key. A non-boolean
                    // value throws JSONException out of load(), leaving earlier switches set and
                    // both configs unchanged.
                    DataRecorder.FeatureStatus.class.getField(name).setBoolean(null, features.getBoolean(name));
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    LogUtil.e(TAG, "unknown feature switch: " + name);
                }
            }
        }
        SdkConfigHolder.getInstance().config = SdkConfigHolder.SdkConfig.fromJson(json);
        sConfig = json;
    }
}
