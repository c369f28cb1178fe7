/*
 * Reads on/off feature switches from IMSDKConfig, using the key as both lookup names and true as
 * the default.
 */
package com.tencent.imsdk.android.base;

import com.tencent.imsdk.android.api.config.IMSDKConfig;

/** Feature switches: a key is on unless the settings turn it off. */
public class IMSDKFuse {
    public static boolean isAvailable(String key) {
        return IMSDKConfig.getOrMetaData(key, key, true);
    }
}
