/*
 * Keeps the typed SDK config in one shared instance. ConfigProvider.load() replaces the whole
 * SdkConfig at once, and the volatile field lets other threads see the new one.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

/**
 * Holds the parsed SDK cloud config. Java callers use getInstance(), Kotlin callers current().
 */
public class SdkConfigHolder {
    private static final SdkConfigHolder sInstance = new SdkConfigHolder();

    /**
     * All flags are false and there is no pre-download config until the first load.
     */
    public volatile SdkConfig config = new SdkConfig();

    public static SdkConfigHolder getInstance() {
        return sInstance;
    }

    public static SdkConfigHolder current() {
        return sInstance;
    }

    public static class SdkConfig {
        public boolean funcOpen;
        public boolean isTurboRxEnable;
        public boolean gameAdaptionEnabled;
        public PreDownloadConfig2 preDownloadConfig;

        static SdkConfig fromJson(JSONObject json) {
            SdkConfig config = new SdkConfig();
            config.funcOpen = json.optBoolean("funcOpen");
            config.isTurboRxEnable = json.optBoolean("turboRx");
            config.gameAdaptionEnabled = json.optBoolean("gameAdaption");
            JSONObject preDownload = json.optJSONObject("preDownload");
            // Null when the cloud config has no "preDownload" object, so readers must check for
            // null.
            config.preDownloadConfig = preDownload == null ? null : PreDownloadConfig2.fromJson(preDownload);
            return config;
        }
    }
}
