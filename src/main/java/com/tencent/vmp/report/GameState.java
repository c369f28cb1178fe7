/*
 * Holds static, process-wide game state that every report from GameState.report carries: identity
 * fields, a map of reported values, this match's FPS samples and jank count, and the FPS strategy
 * tables. addFps records a sample and, when the strategy is on and a callback is set, compares the
 * sample with the thresholds in order. It then calls the game's changeSpecialEffects outside the
 * lock. The lists and strategy fields share the class lock, while simple flags are volatile.
 */
package com.tencent.vmp.report;

import com.tencent.vmp.GCallBack;
import com.tencent.vmp.SdkType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's state for this process: who the game is, the data it reported (sent along with each
 * report), the FPS of the current match and the FPS strategy. The FPS strategy asks the game for
 * the level of the first threshold a reported FPS falls below, and for the game's own mode when
 * it falls below none; it asks only when that level changes.
 */
public class GameState {
    /**
     * Parsed from the last setFpsDirty value; 0 when that value is not an integer.
     */
    public static volatile int powerMode = 0;
    /**
     * Public and changed elsewhere; reports send it as "match_mark", and init sets it back to 0.
     */
    public static volatile int matchCount = 0;
    private static volatile String gameName = "";
    private static volatile String gameVersion = "";
    private static volatile String mode = "";
    private static volatile SdkType sdkType = SdkType.UNKOWN;
    private static volatile boolean reporting = false;
    /**
     * ConcurrentHashMap refuses null keys and values, which is why putReportData skips them.
     */
    private static final Map<String, String> reportData = new ConcurrentHashMap<>();
    /**
     * Guarded by the class lock; it grows with every addFps until resetMatchData, saveMatchFps or
     * init.
     */
    private static final List<Float> matchFps = new ArrayList<>();
    private static int jankCount = 0;
    private static GCallBack callBack = null;
    private static boolean fpsStrategyOn = false;
    private static String fpsStrategyType = "";
    private static float[] fpsThresholds = new float[0];
    private static String[] fpsLevels = new String[0];
    /**
     * The level last passed to the callback. It is null after init, so the first sample with the
     * strategy on always asks.
     */
    private static String askedLevel = null;

    /**
     * gameName, gameVersion, mode and fpsStrategyType are left as they are.
     */
    public static synchronized void init() {
        reportData.clear();
        matchFps.clear();
        jankCount = 0;
        matchCount = 0;
        powerMode = 0;
        reporting = false;
        sdkType = SdkType.UNKOWN;
        callBack = null;
        fpsStrategyOn = false;
        fpsThresholds = new float[0];
        fpsLevels = new String[0];
        askedLevel = null;
    }

    public static String getGameName() {
        return gameName;
    }

    public static void setGameName(String name) {
        gameName = name == null ? "" : name;
    }

    public static String getGameVersion() {
        return gameVersion;
    }

    public static void setGameVersion(String version) {
        gameVersion = version == null ? "" : version;
    }

    public static String getMode() {
        return mode;
    }

    public static void setMode(String gameMode) {
        // The mode is also the level asked for when a sample is below no threshold.
        mode = gameMode == null ? "" : gameMode;
    }

    public static void setBasicFuncSupported(boolean supported) {
        putReportData("basic_func", String.valueOf(supported));
    }

    public static void setSdkType(SdkType type) {
        sdkType = type;
    }

    public static void setReporting(boolean on) {
        reporting = on;
    }

    public static void putReportData(String key, String value) {
        if (key != null && value != null) {
            reportData.put(key, value);
        }
    }

    public static void setFpsDirty(String value) {
        putReportData("fps_dirty", value);
        try {
            // "2" sets powerMode to 2; "high" or "" sets it to 0.
            powerMode = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            powerMode = 0;
        }
    }

    public static void setDynamicSetting(String value) {
        putReportData("dynamic_setting", value);
    }

    public static void setMatchState(String value) {
        putReportData("match_state", value);
    }

    public static void setBatteryStrategyCode(int code) {
        putReportData("battery_strategy", String.valueOf(code));
    }

    public static void setFpsStrategyCode(int code) {
        putReportData("fps_strategy", String.valueOf(code));
    }

    public static synchronized void setCallBack(GCallBack gameCallBack) {
        callBack = gameCallBack;
    }

    public static synchronized void setFpsStrategyOn(boolean on) {
        fpsStrategyOn = on;
    }

    public static synchronized void setFpsStrategyType(String type) {
        fpsStrategyType = type;
    }

    public static synchronized void setFpsThresholds(float[] thresholds) {
        fpsThresholds = thresholds;
    }

    public static synchronized void setFpsLevels(String[] levels) {
        fpsLevels = levels;
    }

    /**
     * Eight (threshold, level code) pairs; the codes 0, 1 and 2 are HIGH, MIDDLE and LOW.
     */
    public static synchronized void setFps2Strategy(float... values) {
        String[] names = {"HIGH", "MIDDLE", "LOW"};
        // An odd count leaves the last value unused; eight pairs give eight thresholds.
        fpsThresholds = new float[values.length / 2];
        fpsLevels = new String[values.length / 2];
        for (int i = 0; i < fpsThresholds.length; i++) {
            // Rounding lets 1.4 count as 1. A code outside 0 to 2 takes the mode as it is when
            // this runs, not when a sample arrives.
            int code = Math.round(values[2 * i + 1]);
            // For example, values (30, 2, 45, 1) give thresholds [30, 45] with levels [LOW,
            // MIDDLE].
            fpsThresholds[i] = values[2 * i];
            fpsLevels[i] = code >= 0 && code < names.length ? names[code] : mode;
        }
    }

    public static synchronized void resetMatchData() {
        matchFps.clear();
        jankCount = 0;
    }

    public static void addFps(float fps) {
        GCallBack ask = null;
        String level = null;
        synchronized (GameState.class) {
            matchFps.add(fps);
            if (fpsStrategyOn && callBack != null) {
                level = mode;
                // Thresholds are tried in the given order and the first one above fps wins. With
                // [30, 45], a sample of 25 picks LOW, 40 picks MIDDLE and 50 picks the mode; given
                // as [45, 30], a sample of 25 would pick MIDDLE.
                for (int i = 0; i < fpsThresholds.length && i < fpsLevels.length; i++) {
                    if (fps < fpsThresholds[i]) {
                        level = fpsLevels[i];
                        break;
                    }
                }
                // Repeating the same level, such as two samples of 25, calls the game only once.
                if (!level.equals(askedLevel)) {
                    askedLevel = level;
                    ask = callBack;
                }
            }
        }
        // Called after the lock is released, so the game's code runs without holding GameState's
        // lock and may call back into it.
        if (ask != null) {
            ask.changeSpecialEffects(level);
        }
    }

    public static void addFpsWithJank(float fps, int isJank) {
        // Any non-zero value counts as jank. The counter and the sample are updated under separate
        // lock holds.
        if (isJank != 0) {
            synchronized (GameState.class) {
                jankCount++;
            }
        }
        addFps(fps);
    }

    public static void recordThreadStatus(int tid, int status) {
        putReportData("thread_" + tid, String.valueOf(status));
    }

    public static void recordScene(int sceneId, int sceneType, int sceneLevel, boolean sent) {
        putReportData("scene", sceneId + "," + sceneType + "," + sceneLevel);
        putReportData("scene_sent", String.valueOf(sent));
    }

    /**
     * Replaces the stored samples with the given ones, which the next matchSummary then averages.
     */
    public static synchronized void saveMatchFps(ArrayList<Float> fpsArray) {
        matchFps.clear();
        matchFps.addAll(fpsArray);
    }

    /**
     * Summarises the given list, not the stored samples. For example, [30, 60] gives count 2, avg
     * 45.0 and min 30.0, and an empty list gives 0 for all three.
     */
    public static void reportMatchFps(ArrayList<Float> fpsArray) {
        Map<String, String> params = new HashMap<>();
        float sum = 0;
        float min = Float.MAX_VALUE;
        for (float fps : fpsArray) {
            sum += fps;
            min = Math.min(min, fps);
        }
        params.put("count", String.valueOf(fpsArray.size()));
        params.put("avg", String.valueOf(fpsArray.isEmpty() ? 0 : sum / fpsArray.size()));
        params.put("min", String.valueOf(fpsArray.isEmpty() ? 0 : min));
        report("vmp_match_fps", params);
    }

    public static void reportSdkConfig(Map<String, String> conf) {
        report("vmp_sdk_config", conf);
    }

    public static void reportRegisterResult(Map<String, String> conf) {
        report("vmp_register", conf);
    }

    public static void reportUnregisterResult(Map<String, String> conf) {
        report("vmp_unregister", conf);
    }

    /**
     * The average FPS and jank count of the current match so far, for the periodic report.
     */
    static synchronized Map<String, String> matchSummary() {
        Map<String, String> summary = new HashMap<>();
        float sum = 0;
        for (float fps : matchFps) {
            sum += fps;
        }
        summary.put("fps_avg", String.valueOf(matchFps.isEmpty() ? 0 : sum / matchFps.size()));
        summary.put("jank", String.valueOf(jankCount));
        return summary;
    }

    static Map<String, String> reportData() {
        // A copy, so callers can merge it without touching the live map.
        return new HashMap<>(reportData);
    }

    static void report(String event, Map<String, String> params) {
        // The fixed keys are put after params and replace any of the same name. The event then
        // goes through BeaconUtil, which drops it unless enabled.
        Map<String, String> all = new HashMap<>(params);
        all.put("game", gameName);
        all.put("game_version", gameVersion);
        all.put("mode", mode);
        all.put("sdk_type", sdkType.getName());
        all.put("fps_strategy_type", fpsStrategyType);
        all.put("match_mark", String.valueOf(matchCount));
        all.put("reporting", String.valueOf(reporting));
        BeaconUtil.report(event, all);
    }
}
