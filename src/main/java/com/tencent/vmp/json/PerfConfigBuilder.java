/*
 * Fetches the SDK config over HTTP once per loadSdkConfig call and keeps the parsed object in a
 * static field shared by every builder and by OptCfgParser. The instance setters only shape the
 * request and choose which entries to read. After a load, loadFuncConfig picks the flag set for
 * the SDK name and loadFpsStrategy picks the game's strategy, and the getters read from those
 * picks. Calls need this order: setters, then loadSdkConfig, then the loaders, then their getters.
 */
package com.tencent.vmp.json;

import android.net.Uri;

import com.tencent.vmp.report.ReturnCode;
import com.tencent.vmp.strategy.FpsStrategyType;
import com.tencent.vmp.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Loads the remote SDK config from the VMP server (the setting "vmp.server", a base URL) with the
 * game and device as query parameters, then reads its parts: the closed SDK names and models,
 * the key lists, the function flags per SDK name, the device check and extra report configs,
 * the per-game FPS and battery strategies and the per-model optimisation config. The last config
 * loaded is kept for the strategies and the parser.
 */
public class PerfConfigBuilder {
    /**
     * These lists are replaced as a whole on each successful load, never edited in place, and stay
     * empty until the first one.
     */
    public static String[] apmKeys = new String[0];
    public static Collection<String> reportKeys = new HashSet<>();
    public static Collection<String> manufacturerKeys = new HashSet<>();
    /**
     * volatile, so a load on one thread is seen by readers on other threads; it is null until the
     * first successful load and never set back to null afterwards.
     */
    static volatile JSONObject config = null;

    private String gameName = "";
    private int versionCode = 0;
    private String gameVersion = "";
    private String model = "";
    private String qimei = "";
    private boolean closedFileExists = false;
    private String sdkType = "unknown";
    /**
     * This result is per instance while config is static, so the section getters may still read a
     * config that another builder loaded even when this builder's load failed.
     */
    private ReturnCode sdkConfigResult = ReturnCode.ERROR_CONFIG_LOAD_FAILED;
    private JSONObject funcConfig = new JSONObject();
    private JSONObject fpsStrategy = null;
    private ReturnCode fpsStrategyResult = ReturnCode.ERROR_STRATEGY_NOT_FOUND;

    /**
     * Filled only when loadFpsStrategy finds an FPS2 strategy, in the order of its "values" array;
     * otherwise they keep 0 or earlier values.
     */
    public float fps2First, fps2Second, fps2Third, fps2Fourth, fps2Fifth, fps2Sixth, fps2Seventh, fps2Eighth;
    public float fps2Ninth, fps2Tenth, fps2Eleventh, fps2Twelfth, fps2Thirteenth, fps2Fourteenth, fps2Fifteenth, fps2Sixteenth;

    /**
     * The "vmp.server" system property overrides the built-in base URL, and BeaconUtil uses the
     * same base for its reports and its host lookup.
     */
    public static String server() {
        return System.getProperty("vmp.server", "https://vmp.service.example");
    }

    public PerfConfigBuilder setGameName(String gameName) {
        // Null becomes "" because the name serves both as a query value and as the key into
        // "fpsStrategy".
        this.gameName = gameName == null ? "" : gameName;
        return this;
    }

    public PerfConfigBuilder setVersionCode(int versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public PerfConfigBuilder setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
        return this;
    }

    public PerfConfigBuilder setModel(String model) {
        this.model = model;
        return this;
    }

    public PerfConfigBuilder setQimei(String qimei) {
        this.qimei = qimei;
        return this;
    }

    public PerfConfigBuilder setClosedFileExists(boolean closedFileExists) {
        this.closedFileExists = closedFileExists;
        return this;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    /**
     * Any failure (no server, an error status, a reply that is no JSON object) keeps
     * ERROR_CONFIG_LOAD_FAILED and the previous config.
     */
    public void loadSdkConfig() {
        // Each setter value becomes one query parameter; String.valueOf turns a null game version
        // into "null".
        String url = Uri.parse(server() + "/vmp/config").buildUpon()
                .appendQueryParameter("game", gameName)
                .appendQueryParameter("sdkver", String.valueOf(versionCode))
                .appendQueryParameter("gamever", String.valueOf(gameVersion))
                .appendQueryParameter("model", model)
                .appendQueryParameter("qimei", qimei)
                .appendQueryParameter("closed", String.valueOf(closedFileExists))
                .build().toString();
        try {
            // This blocks for up to the two 3000 ms timeouts. On Android's main thread the network
            // call throws, and the catch below turns that into a failed load.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // Any status other than 200 ends the load and keeps the old config.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.log("VMPSDK", "loadSdkConfig: http " + connection.getResponseCode());
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte chunks until the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Throws when the body is not a JSON object, which the catch turns into a failed load
            // before any shared field changes.
            JSONObject loaded = new JSONObject(body.toString("UTF-8"));
            // A missing array gives an empty list, so a config without these entries clears the
            // previous keys.
            apmKeys = strings(loaded.optJSONArray("apmKeys"));
            reportKeys = new HashSet<>(Arrays.asList(strings(loaded.optJSONArray("reportKeys"))));
            manufacturerKeys = new HashSet<>(Arrays.asList(strings(loaded.optJSONArray("manufacturerKeys"))));
            // The config is published after the key lists, and the result is marked success only
            // after that.
            config = loaded;
            sdkConfigResult = ReturnCode.VMP_SUCCESS;
        } catch (Exception e) {
            LogUtil.log("VMPSDK", "loadSdkConfig: exception " + e);
        }
    }

    public ReturnCode getSdkConfigResult() {
        return this.sdkConfigResult;
    }

    public String[] getClosedSdkNames() {
        // Empty when no config is loaded or the section is missing.
        return strings(section("closedSdkNames"));
    }

    public String[] getClosedModels() {
        return strings(section("closedModels"));
    }

    /**
     * The flags of the chosen SDK name, else those under "default".
     */
    public void loadFuncConfig() {
        // With no config or no "func" object, the previous flag set stays (empty at first), so
        // every flag except basic reads false.
        JSONObject func = config == null ? null : config.optJSONObject("func");
        if (func != null) {
            JSONObject flags = func.optJSONObject(sdkType);
            // For example, sdkType "vivo" with only "default" present gets the default flags; with
            // neither present, the guard below gives an empty set.
            this.funcConfig = flags != null ? flags : func.optJSONObject("default");
        }
        if (this.funcConfig == null) {
            this.funcConfig = new JSONObject();
        }
    }

    public boolean isCallBackSupported() {
        return funcConfig.optBoolean("callback", false);
    }

    public boolean isThreadStatusSupported() {
        return funcConfig.optBoolean("threadStatus", false);
    }

    public boolean isSceneSupported() {
        return funcConfig.optBoolean("scene", false);
    }

    public boolean isOptCfgEnabled() {
        return funcConfig.optBoolean("optCfg", false);
    }

    public boolean isFpsStrategyEnabled() {
        return funcConfig.optBoolean("fpsStrategy", false);
    }

    public boolean isBatteryStrategyEnabled() {
        return funcConfig.optBoolean("batteryStrategy", false);
    }

    public boolean isBasicFuncSupported() {
        // Unlike the other flags this one defaults to true, so a missing entry leaves the basic
        // functions on.
        return funcConfig.optBoolean("basic", true);
    }

    public JSONObject getDeviceCheckConfig() {
        return config == null ? null : config.optJSONObject("deviceCheck");
    }

    public JSONObject getExtraReportConfig() {
        return config == null ? null : config.optJSONObject("extraReport");
    }

    /**
     * The game's entry of the loaded config's "fpsStrategy": {"type": "FPS", "thresholds": [...],
     * "levels": [...]} or {"type": "FPS2", "values": [16 numbers]}.
     */
    public void loadFpsStrategy() {
        // Needs setGameName and a loaded config. A game with no entry, or an entry whose "type" is
        // not an FpsStrategyType name, leaves no strategy.
        JSONObject strategies = config == null ? null : config.optJSONObject("fpsStrategy");
        this.fpsStrategy = strategies == null ? null : strategies.optJSONObject(gameName);
        if (this.fpsStrategy == null || getFpsStrategyType() == null) {
            this.fpsStrategy = null;
            return;
        }
        // An FPS strategy keeps its arrays in the JSON, read later by getFpsThresholds and
        // getFpsLevels; only FPS2 is unpacked here.
        if (getFpsStrategyType() == FpsStrategyType.FPS2) {
            JSONArray values = this.fpsStrategy.optJSONArray("values");
            // Exactly 16 numbers are needed; 15 or 17 drop the whole strategy.
            if (values == null || values.length() != 16) {
                this.fpsStrategy = null;
                return;
            }
            float[] v = new float[16];
            for (int i = 0; i < 16; i++) {
                // A missing or non-numeric entry becomes NaN.
                v[i] = (float) values.optDouble(i);
            }
            fps2First = v[0]; fps2Second = v[1]; fps2Third = v[2]; fps2Fourth = v[3];
            fps2Fifth = v[4]; fps2Sixth = v[5]; fps2Seventh = v[6]; fps2Eighth = v[7];
            fps2Ninth = v[8]; fps2Tenth = v[9]; fps2Eleventh = v[10]; fps2Twelfth = v[11];
            fps2Thirteenth = v[12]; fps2Fourteenth = v[13]; fps2Fifteenth = v[14]; fps2Sixteenth = v[15];
        }
        // Set only here; every failed path returns before reaching it.
        this.fpsStrategyResult = ReturnCode.VMP_SUCCESS;
    }

    public boolean hasFpsStrategy() {
        return this.fpsStrategy != null;
    }

    public FpsStrategyType getFpsStrategyType() {
        try {
            // valueOf is case sensitive, so "fps2" does not match FPS2. A missing type gives "",
            // and a null strategy throws; both end as null here.
            return FpsStrategyType.valueOf(this.fpsStrategy.optString("type"));
        } catch (Exception e) {
            return null;
        }
    }

    public float[] getFpsThresholds() {
        // Call only when hasFpsStrategy() is true, because fpsStrategy is read without a null
        // check. A missing array gives an empty result, and a non-number gives NaN.
        JSONArray values = this.fpsStrategy.optJSONArray("thresholds");
        float[] thresholds = new float[values == null ? 0 : values.length()];
        for (int i = 0; i < thresholds.length; i++) {
            thresholds[i] = (float) values.optDouble(i);
        }
        return thresholds;
    }

    public String[] getFpsLevels() {
        // Same precondition as getFpsThresholds; a missing "levels" array gives an empty array.
        return strings(this.fpsStrategy.optJSONArray("levels"));
    }

    public ReturnCode getFpsStrategyResult() {
        return this.fpsStrategyResult;
    }

    private static JSONArray section(String name) {
        return config == null ? null : config.optJSONArray(name);
    }

    /**
     * Public so that OptCfgParser can read "optCfg"; returns null when no config is loaded or the
     * entry is not an object.
     */
    public static JSONObject object(String name) {
        return config == null ? null : config.optJSONObject(name);
    }

    private static String[] strings(JSONArray array) {
        String[] result = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++) {
            // optString turns a non-string element into its text, and a null array gives a
            // zero-length result.
            result[i] = array.optString(i);
        }
        return result;
    }
}
