/*
 * Collects the values that the periodic "vmp_perf" report carries and builds that report. It
 * merges the info fields set here, GameState's report data when extra reporting is open, the match
 * summary, and the current phone and battery temperatures from the proxy and receiver. Setters
 * store into static fields read when the report is built. The class also keeps the device check
 * flag and result, and counts the reports built.
 */
package com.tencent.vmp.report;

import android.os.Build;

import com.tencent.vmp.BatteryInfoReceiver;
import com.tencent.vmp.sdkproxy.SdkProxy;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The periodic performance report (sent by ReportThread) and the device check. The device
 * check runs once the config switches it on: a device whose build looks like an emulator's
 * gets 2, any other 1; -1 means the config was never given.
 */
public class PerfReporter {
    private static volatile boolean containClosedFile = false;
    private static volatile boolean deviceCheckOpen = false;
    private static volatile boolean extraReportOpen = false;
    /**
     * -1 until setDeviceCheckConfig is first called.
     */
    private static volatile int deviceCheckResult = -1;
    private static volatile boolean sceneSupported = false;
    private static volatile SdkProxy sdkProxy = null;
    private static volatile BatteryInfoReceiver batteryReceiver = null;
    /**
     * Seconds between reports, 10 by default, read through getFpsReportFrequency.
     */
    private static volatile int fpsReportFrequency = 10;
    private static volatile int reportCount = 0;
    /**
     * Guarded by synchronizing on the map itself, since HashMap has no locking of its own.
     */
    private static final Map<String, String> info = new HashMap<>();

    public static void setContainClosedFile(boolean contains) {
        containClosedFile = contains;
    }

    public static void setDeviceCheckConfig(JSONObject config) {
        // The flag comes from the config's "open" entry, while the result below is set on every
        // call, whether open is true or false and also when config is null.
        deviceCheckOpen = config != null && config.optBoolean("open", false);
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String hardware = String.valueOf(Build.HARDWARE);
        // "goldfish" and "ranchu" are the Android emulator's hardware names, and a "generic"
        // fingerprint marks an emulator build.
        boolean emulator = fingerprint.startsWith("generic") || hardware.contains("goldfish") || hardware.contains("ranchu");
        deviceCheckResult = emulator ? 2 : 1;
    }

    public static void setExtraReportConfig(JSONObject config) {
        extraReportOpen = config != null && config.optBoolean("open", false);
    }

    public static void setSceneSupported(boolean supported) {
        sceneSupported = supported;
    }

    public static boolean isDeviceCheckOpen() {
        return deviceCheckOpen;
    }

    public static boolean isExtraReportOpen() {
        return extraReportOpen;
    }

    public static int getDeviceCheckResult() {
        return deviceCheckResult;
    }

    public static void setSdkProxy(SdkProxy proxy) {
        sdkProxy = proxy;
    }

    public static void setBatteryReceiver(BatteryInfoReceiver receiver) {
        batteryReceiver = receiver;
    }

    /**
     * The number of performance reports this process has sent.
     */
    public static String getVmpNumber() {
        return String.valueOf(reportCount);
    }

    public static void setFpsReportFrequency(int seconds) {
        // Zero or negative values are ignored and the previous frequency stays.
        if (seconds > 0) {
            fpsReportFrequency = seconds;
        }
    }

    static int getFpsReportFrequency() {
        return fpsReportFrequency;
    }

    public static void setOpenId(String openId) {
        put("open_id", openId);
    }

    public static void setPicQuality(String value) {
        put("pic_quality", value);
    }

    public static void setHighFrameMode(String value) {
        put("high_frame_mode", value);
    }

    public static void setMapId(String value) {
        put("map_id", value);
    }

    public static void setGpu(String value) {
        put("gpu", value);
    }

    public static void setResolution(String value) {
        put("resolution", value);
    }

    public static void setMobileType(String value) {
        put("mobile_type", value);
    }

    public static void setSceneId(int sceneId) {
        put("scene_id", String.valueOf(sceneId));
    }

    private static void put(String key, String value) {
        synchronized (info) {
            // A null value is stored as the text "null".
            info.put(key, String.valueOf(value));
        }
    }

    static void report() {
        Map<String, String> params = new HashMap<>();
        // Merged first, so the info fields and fixed keys below win over report data of the same
        // name.
        if (extraReportOpen) {
            params.putAll(GameState.reportData());
        }
        synchronized (info) {
            params.putAll(info);
        }
        params.putAll(GameState.matchSummary());
        params.put("closed_file", String.valueOf(containClosedFile));
        params.put("scene_supported", String.valueOf(sceneSupported));
        SdkProxy proxy = sdkProxy;
        // -1 here and for battery_temp stands for no proxy or receiver set yet.
        params.put("phone_temp", String.valueOf(proxy == null ? -1 : proxy.getTemperature()));
        BatteryInfoReceiver receiver = batteryReceiver;
        params.put("battery_temp", receiver == null ? "-1" : receiver.getTemperature());
        // Counts every report built, including ones that BeaconUtil drops while disabled.
        reportCount++;
        GameState.report("vmp_perf", params);
    }
}
