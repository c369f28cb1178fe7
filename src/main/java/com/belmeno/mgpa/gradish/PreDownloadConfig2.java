/*
 * Mutable pre-download settings parsed from the cloud config's "preDownload" object, with a
 * default for every missing key.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONObject;

/**
 * The pre-download part of the cloud config.
 */
public class PreDownloadConfig2 {
    public String whoCtrl = "none";
    public boolean enablePreDownload;
    public boolean enableNotify;
    public int minBattery;
    public boolean needWifi;
    public int overdueHours;
    public int spaceLimitMb = -1;
    public String extraConfig = "";

    /**
     * The opt getters never throw; missing keys give "none", false, 0, 72 hours, -1 MB and "". For
     * example, {"minBattery":20} keeps overdueHours at 72.
     */
    public static PreDownloadConfig2 fromJson(JSONObject json) {
        PreDownloadConfig2 config = new PreDownloadConfig2();
        config.whoCtrl = json.optString("whoCtrl", "none");
        config.enablePreDownload = json.optBoolean("enablePreDownload");
        config.enableNotify = json.optBoolean("enableNotify");
        config.minBattery = json.optInt("minBattery");
        config.needWifi = json.optBoolean("needWifi");
        config.overdueHours = json.optInt("overdueHours", 72);
        config.spaceLimitMb = json.optInt("spaceLimitMb", -1);
        config.extraConfig = json.optString("extraConfig", "");
        return config;
    }
}
