/*
 * Keeps process-wide runtime state for a game toolkit in static fields: feature switches, identity
 * and version strings, scene, map and match tracking, vendor strategy flags, and mRecordDataMap, a
 * string map of recorded values. Incoming integer-keyed data goes through saveDataInMap, which
 * resolves a KogKey and either drops the value, routes it to a setter, or stores it under the
 * decimal key. Several setters keep a history by joining each new value onto the stored one with
 * "_", and resetDataInMap later clears those entries or writes back the latest single value. Two
 * derived values are not recomputed automatically: setcloudFuncOpenList must run after the
 * FeatureStatus flags are set, and setVendorStrategySupportStr after the eight vendor support ints
 * change. The install sign is created on first read, persisted through SharedPrefUtil, and
 * regenerated after resetInstallSign.
 */
package com.belmeno.mgpa.toolkit.model;

import android.text.TextUtils;

import com.belmeno.mgpa.toolkit.constant.KogKey;
import com.belmeno.mgpa.toolkit.constant.ReportKey;
import com.belmeno.mgpa.toolkit.util.AESUtil;
import com.belmeno.mgpa.toolkit.util.AppDataUtil;
import com.belmeno.mgpa.toolkit.util.ArrayUtil;
import com.belmeno.mgpa.toolkit.util.SharedPrefUtil;
import com.belmeno.mgpa.toolkit.util.StringUtil;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every member is static, so all callers share one copy of this state rather than per-object
 * state.
 */
public class DataRecorder {

    /**
     * These ten constants are the only keys resetDataInMap handles; any other key passed to it
     * leaves everything unchanged.
     */
    private static final String FPS_LEVEL = "fps_level";
    private static final String DYNAMIC_SETTING = "dynamic_setting";
    private static final String FRAME_MISS_AVG_STR = "avg_frame_miss";
    private static final String FRAME_MISS_STR = "6";
    private static final String NET_LATENCY_AVG_STR = "avg_net_latency";
    private static final String NET_LATENCY_STR = "12";
    private static final String RECORDING_STR = "13";
    private static final String ROLE_STATUS_STR = "16";
    private static final String USERS_COUNT_STR = "11";
    private static final String VENDOR_TEMP_LEVEL = "temp_level";

    /**
     * Stays null until the first saveGameDataInCacheMap call creates it; as a ConcurrentHashMap it
     * throws NullPointerException on a null key or null value.
     */
    public static ConcurrentHashMap<Object, String> mGameDataCacheMap;
    private static String app_id = "";
    private static String open_id = "";
    private static String main_version_code = "";
    private static String sub_version_code = "";
    /**
     * Values here are written by the setters below, some as "_"-joined histories; a null value
     * makes put throw NullPointerException.
     */
    public static ConcurrentHashMap<String, String> mRecordDataMap = new ConcurrentHashMap<>();

    /**
     * With currentRoleStaus and currentRecording, this holds only the latest single value, which
     * resetDataInMap writes back after the joined history is reported; the defaults are "1", "1"
     * and "0".
     */
    public static String currentUserCount = "1";
    private static String currentRoleStaus = "1";
    private static String currentRecording = "0";
    public static String currentTargetFPS = "";
    public static String currentRoleOutline = "";
    public static String currentModelLevel = "";
    public static String currentEffectLevel = "";
    private static long sceneStartTime = 0;
    /**
     * "-1" marks "no scene"; getCurrentTransformSceneID treats "-1" in currentTransformSceneID as
     * unset and falls back to currentSceneId.
     */
    public static String currentSceneId = "-1";
    public static String currentTransformSceneID = "-1";
    private static long matchStartTime;
    private static String matchState = null;
    /**
     * Counts map changes seen by setMapID; nothing in this class decrements or resets it.
     */
    private static int matchMark = 0;
    public static String currentMapID = "0";
    private static String lastMapID  = "0";
    private static String vendorTempLevel = null;
    private static String fpsLevel = null;
    private static String dynamicSetting = null;
    private static String apmKey = null;
    private static String channelID = "";
    public static boolean isSimulator = false;
    public static boolean vendorServerIsOk = false;
    /**
     * The default equals the joined form of eight zero ints, and the string is refreshed only when
     * setVendorStrategySupportStr is called.
     */
    private static String vendorStrategySupportStr = "0|0|0|0|0|0|0|0";
    private static int vendorStrategySupport1 = 0;
    private static int vendorStrategySupport2 = 0;
    private static int vendorStrategySupport3 = 0;
    private static int vendorStrategySupport4 = 0;
    private static int vendorStrategySupport5 = 0;
    private static int vendorStrategySupport6 = 0;
    private static int vendorStrategySupport7 = 0;
    private static int vendorStrategySupport8 = 0;
    /**
     * Filled by saveSupportSceneArr and read by checkSceneSupport; adding the same id twice keeps
     * both copies.
     */
    private static ArrayList<String> supportSceneArr = new ArrayList<>();
    public static boolean dirtyFpsStatus = false;
    public static String mobileGPUType = null;
    public static String optimizeConfig = "-1";
    /**
     * Starts as true and changes only through setReportThreadSuppend.
     */
    private static boolean isReportThreadSuppend = true;
    /**
     * Stays null until setcloudFuncOpenList builds it.
     */
    private static ArrayList<Integer> cloudFuncOpenList;

    private static String mRomVersion = null;

    private static String mSwVersion = null;

    private static boolean isDebugMode = false;

    public static String vendorServerVersion = null;

    public static boolean samsungSceneSdkOpen = false;

    public static boolean samsungSharedMemoryOpen = false;

    private static String threadMatchRules = null;

    /**
     * Switch defaults; most start false, while superResolution, vendorOAIDReport, foldScreen,
     * commonHaptic, frameInterpolation, richTap and bilink start true. Many getters below read a
     * flag with a different name, for example isSdkFuncOpen reads globalSwitch and isSSPFuncOpen
     * reads spa.
     */
    public static class FeatureStatus {
        public static boolean debugMode = false;
        public static boolean recordScreen = false;
        public static boolean superResolution = true;
        public static boolean spaReport = false;
        public static boolean sceneType = false;
        public static boolean deviceCheck = false;
        public static boolean notchProbe = false;
        public static boolean logUpload = false;
        public static boolean isCopyPreFile = false;
        public static boolean reportException = false;
        public static boolean keepAlive = false;
        public static boolean threadAffinitySet = false;
        public static boolean netLatencyProbe = false;
        public static boolean turingShield = false;
        public static boolean uniqueIdReport = false;
        public static boolean vendorUniqueIdReport = false;
        public static boolean vendorOAIDReport = true;
        public static boolean safeUniqueIdReport = false;
        public static boolean checkCpuCoreLock = false;
        public static boolean preTransceiver = false;
        public static boolean foldScreen = true;
        public static boolean commonHaptic = true;
        public static boolean useNoneRichTap = false;
        public static boolean debugIdReport = false;
        public static boolean startRouter = false;
        public static boolean startRouterReport = false;
        public static boolean liveIdReport = false;
        public static boolean frameInterpolation = true;
        public static boolean deviceInfoReport = false;
        public static boolean richTap = true;
        public static boolean dataForward = false;
        public static boolean heavyThreadBind = false;
        public static boolean lightThreadBind = false;
        public static boolean globalSwitch = false;
        public static boolean bgCloseNotifyInFore = false;
        public static boolean l1IdReport = false;
        public static boolean l2IdReport = false;
        public static boolean screenUser = false;
        public static boolean romVersionReport = false;
        public static boolean optCfg = false;
        public static boolean registerCallback = false;
        public static boolean cpuApply = false;
        public static boolean gpuApply = false;
        public static boolean reportAll = false;
        public static boolean preDownload = false;
        public static boolean fpsStrategy = false;
        public static boolean spa = false;
        public static boolean sceneToVendor = false;
        public static boolean sceneTransform = false;
        public static boolean transceiver = false;
        public static boolean transceiverSignalpipe = false;
        public static boolean netLatency = false;
        public static boolean bgPreDownload = false;
        public static boolean bgServicePreDownload = false;
        public static boolean bgPreDownloadHotfix = false;
        public static boolean netSmartSelect = false;
        public static boolean localWifiOptimize = false;
        public static boolean wifiUpLinkOptimize = false;
        public static boolean predownFileCheck = false;
        public static boolean bilink = true;
        public static boolean backgroundDownload = false;
        public static boolean xidUpdate = false;
    }

    /**
     * Returns 1 if the id was added through saveSupportSceneArr, otherwise 0, using equals on the
     * list entries.
     */
    public static int checkSceneSupport(String sceneId) {
        if (supportSceneArr.contains(sceneId)) {
            return 1;
        } else {
            return 0;
        }
    }

    public static String getApmKey() {
        return apmKey;
    }

    public static String getAppId() {
        return app_id;
    }

    /**
     * Formats the snapshot built by setcloudFuncOpenList with "|" between entries, so flags
     * changed after that snapshot are not reflected.
     */
    public static String getCloudFuncOpenListStr() {
        return ArrayUtil.ItegerArrayToString(cloudFuncOpenList, "|");
    }

    public static String getCurrentSceneId() {
        return currentSceneId;
    }

    public static String getCurrentTransformSceneID() {
        // With currentSceneId "7" and no transform set, "7" is returned; after
        // setCurrentTransformSceneID("9"), "9" is returned.
        if (currentTransformSceneID.equals("-1")) {
            return currentSceneId;
        }
        return currentTransformSceneID;
    }

    public static boolean getDirtyFpsStatus() {
        return dirtyFpsStatus;
    }

    public static String getDynamicSetting() {
        return dynamicSetting;
    }

    public static String getFpsLevel() {
        return fpsLevel;
    }

    public static String getGameChannelID() {
        return channelID;
    }

    private static final String KEY_INSTALL_SIGN = "install_sign";
    public static String getInstallSign() {
        // A missing or empty stored sign produces a new value from AESUtil.getRandom(32), which is
        // saved so later calls return the same sign.
        String sign = SharedPrefUtil.get(KEY_INSTALL_SIGN, "");
        if (StringUtil.isEmpty(sign)) {
            sign = AESUtil.getRandom(32);
            SharedPrefUtil.put(KEY_INSTALL_SIGN, sign);
        }
        return sign;
    }

    public static String getMainVersionCode() {
        return main_version_code;
    }

    public static String getMapID() {
        return currentMapID;
    }

    public static int getMatchMark() {
        return matchMark;
    }

    public static long getMatchStartTime() {
        return matchStartTime;
    }

    public static String getMatchState() {
        return matchState;
    }

    public static String getMobileGPUType() {
        return mobileGPUType;
    }

    public static String getOpenId() {
        // A null or empty cached id is refilled from SharedPrefUtil.getUserId on each call until a
        // non-empty value is cached.
        if (TextUtils.isEmpty(open_id)) {
            open_id = SharedPrefUtil.getUserId();
        }
        return open_id;
    }

    public static String getOptimizeConfig() {
        return optimizeConfig;
    }

    public static String getRomVersion() {
        return mRomVersion;
    }

    public static long getSceneStartTime() {
        return sceneStartTime;
    }

    public static String getSubVersionCode() {
        return sub_version_code;
    }

    public static String getSwVersion() {
        return mSwVersion;
    }

    public static String getThreadMatchRules() {
        return threadMatchRules;
    }

    public static int getVendorStrategySupport1() {
        return vendorStrategySupport1;
    }

    public static int getVendorStrategySupport2() {
        return vendorStrategySupport2;
    }

    public static int getVendorStrategySupport3() {
        return vendorStrategySupport3;
    }

    public static int getVendorStrategySupport4() {
        return vendorStrategySupport4;
    }

    public static int getVendorStrategySupport5() {
        return vendorStrategySupport5;
    }

    public static int getVendorStrategySupport6() {
        return vendorStrategySupport6;
    }

    public static int getVendorStrategySupport7() {
        return vendorStrategySupport7;
    }

    public static int getVendorStrategySupport8() {
        return vendorStrategySupport8;
    }

    public static String getVendorStrategySupportStr() {
        return vendorStrategySupportStr;
    }

    public static String getVendorTempLevel() {
        return vendorTempLevel;
    }

    public static boolean isAndroidHapticOpen() {
        return FeatureStatus.useNoneRichTap;
    }

    public static boolean isBgPreDownloadFuncOpen() {
        return FeatureStatus.bgPreDownload;
    }

    public static boolean isBgPreDownloadHotfixFuncOpen() {
        return FeatureStatus.bgPreDownloadHotfix;
    }

    public static boolean isCallbackFucOpen() {
        return FeatureStatus.registerCallback;
    }

    public static boolean isCommonHapticFuncOpen() {
        return FeatureStatus.commonHaptic;
    }

    public static boolean isCpuApplyFuncOpen() {
        return FeatureStatus.cpuApply;
    }

    public static boolean isDebugIdReportOpen() {
        return FeatureStatus.debugIdReport;
    }

    public static boolean isDebugMode() {
        // True if either the local flag or AppDataUtil's debug flag is set.
        return isDebugMode || AppDataUtil.isDebugMode();
    }

    public static boolean isDeviceCheckFuncOpen() {
        return FeatureStatus.deviceCheck;
    }

    public static boolean isFpsStrategyFuncOpen() {
        return FeatureStatus.fpsStrategy;
    }

    public static boolean isGpuApplyFuncOpen() {
        return FeatureStatus.gpuApply;
    }

    public static boolean isLightThreadFuncOpen() {
        return FeatureStatus.lightThreadBind;
    }

    public static boolean isLiveIdReportOpen() {
        return FeatureStatus.liveIdReport;
    }

    public static boolean isNetLatencyFuncOpen() {
        return FeatureStatus.netLatency;
    }

    public static boolean isNotchProbeSupport() {
        return FeatureStatus.notchProbe;
    }

    public static boolean isOptPerfFuncOpen() {
        return FeatureStatus.optCfg;
    }

    public static boolean isPreDownloadFuncOpen() {
        return FeatureStatus.preDownload;
    }

    public static boolean isPredownloadFileCheckOpen() {
        return FeatureStatus.predownFileCheck;
    }

    public static boolean isReportFuncOpen() {
        return FeatureStatus.reportAll;
    }

    public static boolean isReportThreadSuppend() {
        return isReportThreadSuppend;
    }

    public static boolean isRichTapFuncOpen() {
        return FeatureStatus.richTap;
    }

    public static boolean isSSPFuncOpen() {
        return FeatureStatus.spa;
    }

    public static boolean isSSPReportOpen() {
        return FeatureStatus.spaReport;
    }

    public static boolean isSafeUniqueIdReportOpen() {
        return FeatureStatus.safeUniqueIdReport;
    }

    public static boolean isSceneFuncOpen() {
        return FeatureStatus.sceneToVendor;
    }

    public static boolean isSceneTransformOpen() {
        return FeatureStatus.sceneTransform;
    }

    public static boolean isSceneTypeControlOpen() {
        return FeatureStatus.sceneType;
    }

    public static boolean isSdkFuncOpen() {
        return FeatureStatus.globalSwitch;
    }

    public static boolean isSimulator() {
        return isSimulator;
    }

    public static boolean isThreadAffinityOpen() {
        return FeatureStatus.threadAffinitySet;
    }

    public static boolean isThreadFuncOpen() {
        return FeatureStatus.heavyThreadBind;
    }

    public static boolean isTransceiverCallbackOpen() {
        return FeatureStatus.transceiverSignalpipe;
    }

    public static boolean isTransceiverOpen() {
        return FeatureStatus.transceiver;
    }

    public static boolean isTuringShieldFuncOpen() {
        return FeatureStatus.turingShield;
    }

    public static boolean isUniqueIdReportOpen() {
        return FeatureStatus.uniqueIdReport;
    }

    public static boolean isUserCountFuncOpen() {
        return FeatureStatus.screenUser;
    }

    public static boolean isVendorOAIDReportOpen() {
        return FeatureStatus.vendorOAIDReport;
    }

    public static boolean isVendorServerOk() {
        return vendorServerIsOk;
    }

    public static boolean isVersionReportSupport() {
        return FeatureStatus.romVersionReport;
    }

    /**
     * 在数据中更新数据集合mGameDataCacheMap数据
     * @param gameDataCode 游戏传入数据的code
     * @param gameDataStr  游戏传入数据的value
     */
    public static void saveGameDataInCacheMap(Object gameDataCode, String gameDataStr) {
        // Creates the cache on first use so callers need no separate setup step.
        if (mGameDataCacheMap == null) {
            mGameDataCacheMap = new ConcurrentHashMap<>();
        }

        mGameDataCacheMap.put(gameDataCode, gameDataStr);
    }

    public static void saveSupportSceneArr(String sceneId) {
        supportSceneArr.add(sceneId);
    }

    public static void setApmKey(String key) {
        apmKey = key;
    }

    public static void setAppId(String appId) {
        app_id = appId;
    }

    public static void setCurrentSceneId(String currentSceneId) {
        DataRecorder.currentSceneId = currentSceneId;
    }

    public static void setCurrentTransformSceneID(String sceneID) {
        currentTransformSceneID = sceneID;
        // Also records the id under "trans_id" so it is reported with the other recorded data.
        mRecordDataMap.put("trans_id", sceneID);
    }

    public static void setDebugMode(boolean isDebugMode) {
        DataRecorder.isDebugMode = isDebugMode;
        // Mirrors the flag into AppDataUtil so isDebugMode and that class agree.
        AppDataUtil.setDebugMode(isDebugMode);
    }

    public static void setDirtyFpsStatus(String fpsStatusStr) {
        // True only when the string is exactly "1"; a null argument throws NullPointerException
        // from compareTo.
        dirtyFpsStatus = fpsStatusStr.compareTo("1") == 0;
    }

    public static void setDynamicSetting(String dynamicSetting) {
        DataRecorder.dynamicSetting = dynamicSetting;
    }

    public static void setEffectLevel(String effectLevel) {
        mRecordDataMap.put(KogKey.EFFECT_LEVEL.getKeyStr(), effectLevel);
        currentEffectLevel = effectLevel;
    }

    public static void setFpsLevel(String fpsLevel) {
        DataRecorder.fpsLevel = fpsLevel;
    }

    private static void setFrameMiss(String frameMiss) {
        String originStr = mRecordDataMap.get(KogKey.FRAME_MISS.getKeyStr());
        // Joins onto a non-empty stored value: a stored "3" and a new "5" give "3_5"; an empty or
        // null stored value leaves the new value alone.
        if (!StringUtil.isEmptyChar(originStr)) {
            frameMiss = originStr + "_" + frameMiss;
        }
        mRecordDataMap.put(KogKey.FRAME_MISS.getKeyStr(), frameMiss);
    }

    public static void setGameChannelID(String id) {
        channelID = id;
    }

    public static void setIsSimulator(boolean simulator) {
        isSimulator = simulator;
        AppDataUtil.setIsSimulator(simulator);
    }

    public static void setMainVersionCode(String versionCode) {
        main_version_code = versionCode;
        // Also persists the version code so SharedPrefUtil holds it under "main_version_code".
        SharedPrefUtil.put("main_version_code", versionCode);
    }

    public static void setMapID(String mapID) {
        // A different id counts as a new map: going from "0" to "5" raises matchMark by one and
        // sets lastMapID to "0", while setting "5" again changes neither.
        if (currentMapID.compareTo(mapID) != 0) {
            matchMark++;
            lastMapID = currentMapID;
        }
        currentMapID = mapID;

        // The map id is recorded on every call, including repeats of the same id.
        DataRecorder.saveDataInMap(ReportKey.MAP_ID.getKey(), currentMapID);
    }

    public static void setMatchStartTime() {
        matchStartTime = System.currentTimeMillis();
    }

    public static void setMatchState(String matchState) {
        DataRecorder.matchState = matchState;
    }

    public static void setMobileGPUType(String type) {
        mobileGPUType = type;
    }

    public static void setModelLevel(String modelLevel) {
        mRecordDataMap.put(KogKey.MODEL_LEVEL.getKeyStr(), modelLevel);
        currentModelLevel = modelLevel;
    }

    private static void setNetLatency(String netLatency) {
        String originStr = mRecordDataMap.get(KogKey.NET_LATENCY.getKeyStr());
        // Same joining rule as setFrameMiss: a stored "40" and a new "55" give "40_55".
        if (!StringUtil.isEmptyChar(originStr)) {
            netLatency = originStr + "_" + netLatency;
        }
        mRecordDataMap.put(KogKey.NET_LATENCY.getKeyStr(), netLatency);
    }

    public static void setOpenId(String id) {
        open_id = id;
        AppDataUtil.setOpenId(id);
    }

    public static void setOptimizeConfig(String optimizeConfig) {
        DataRecorder.optimizeConfig = optimizeConfig;
    }

    /**
     * The latest value is kept in currentRecording so a reset can put it back. The string it is
     * joined to is read from the recording entry and the result is written under the recording
     * key.
     */
    private static void setRecording(String recording) {
        currentRecording = recording;
        String originStr = mRecordDataMap.get(KogKey.RECORDING.getKeyStr());
        // Only null starts a new history here, not empty, so a stored "" and a new "1" give "_1".
        if (originStr != null) {
            recording = originStr + "_" + currentRecording;
        } else {
            recording = currentRecording;
        }
        mRecordDataMap.put(KogKey.RECORDING.getKeyStr(), recording);
    }

    public static void setReportThreadSuppend(boolean reportStatus) {
        isReportThreadSuppend = reportStatus;
    }

    public static void setRoleOutline(String roleOutline) {
        mRecordDataMap.put(KogKey.ROLE_OUTLINE.getKeyStr(), roleOutline);
        currentRoleOutline = roleOutline;
    }

    private static void setRoleStatus(String roleStaus) {
        currentRoleStaus = roleStaus;
        String needReportData;
        String originStr = mRecordDataMap.get(KogKey.ROLE_STATUS.getKeyStr());
        // Joins the new status after the stored history: a stored "1" and a new "2" give "1_2";
        // null means the new status is stored alone.
        if (originStr != null) {
            needReportData = originStr + "_" + currentRoleStaus;
        } else {
            needReportData = currentRoleStaus;
        }

        mRecordDataMap.put(KogKey.ROLE_STATUS.getKeyStr(), needReportData);
    }

    public static void setRomVersion(String romVersion) {
        mRomVersion = romVersion;
    }

    public static void setSceneStartTime(long time) {
        sceneStartTime = time;
    }

    public static void setSubVersionCode(String versionCode) {
        sub_version_code = versionCode;
        // Persisted under "sub_version_code", like the main version code.
        SharedPrefUtil.put("sub_version_code", versionCode);
    }

    public static void setSwVersion(String swVersion) {
        mSwVersion = swVersion;
    }

    /**
     * 保存kog数据
     * @param dataKey 对应ReportKey的Key
     * @param dataValue 数据值
     */
    public static void saveDataInMap(int dataKey, String dataValue) {
        // Switching on the enum throws NullPointerException if getByKey returns null for an
        // unknown code.
        KogKey key = KogKey.getByKey(dataKey);
        switch (key) {
            // Connection values and thread ids fall through to break, so they are neither stored
            // in mRecordDataMap nor passed to a setter.
            case SERVER_IP:
            case ServerPort:
            case SocketType:
                break;
            case OPEN_ID:
                setOpenId(dataValue);
                break;
            case MAIN_VERCODE:
                setMainVersionCode(dataValue);
                break;
            case SUB_VERCODE:
                setSubVersionCode(dataValue);
                break;
            case FRAME_MISS:
                setFrameMiss(dataValue);
                break;
            case FPS_TARGET:
                setTargetFPS(dataValue);
                break;
            case THREAD_TID:
            case LIGHT_THREAD_TID:
                break;
            case MODEL_LEVEL:
                setModelLevel(dataValue);
                break;
            case ROLE_OUTLINE:
                setRoleOutline(dataValue);
                break;
            case EFFECT_LEVEL:
                setEffectLevel(dataValue);
                break;
            case STRATEGY_CHECK:
                break;
            case NET_LATENCY:
                setNetLatency(dataValue);
                break;
            case USERS_COUNT:
                setUsersCount(dataValue);
                break;
            case ROLE_STATUS:
                setRoleStatus(dataValue);
                break;
            case RECORDING:
                setRecording(dataValue);
                break;
            default:
                // Keys without a dedicated case are stored under their decimal text, so key 42 is
                // stored under "42".
                mRecordDataMap.put(String.valueOf(dataKey), dataValue);
        }
    }

    /**
     * Writes directly, bypassing the KogKey routing and the history joining done by the integer
     * overload.
     */
    public static void saveDataInMap(String key, String value) {
        mRecordDataMap.put(key, value);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void setcloudFuncOpenList() {
        // Builds a fresh list of fourteen 0/1 entries in this fixed order each time it is called,
        // so readers see flag values as they were at this call.
        cloudFuncOpenList = new ArrayList();
        cloudFuncOpenList.add(isSdkFuncOpen() ? 1 : 0);
        cloudFuncOpenList.add(isReportFuncOpen() ? 1 : 0);
        cloudFuncOpenList.add(isCallbackFucOpen() ? 1 : 0);
        cloudFuncOpenList.add(isSceneFuncOpen() ? 1 : 0);
        cloudFuncOpenList.add(isThreadFuncOpen() ? 1 : 0);
        cloudFuncOpenList.add(isLightThreadFuncOpen() ? 1 : 0);
        cloudFuncOpenList.add(isUserCountFuncOpen() ? 1 : 0);
        cloudFuncOpenList.add(isFpsStrategyFuncOpen() ? 1 : 0);
        cloudFuncOpenList.add(isOptPerfFuncOpen() ? 1 : 0);
        cloudFuncOpenList.add(isCpuApplyFuncOpen() ? 1 : 0);
        cloudFuncOpenList.add(isGpuApplyFuncOpen() ? 1 : 0);
        cloudFuncOpenList.add(isSSPFuncOpen() ? 1 : 0);
        cloudFuncOpenList.add(isSceneTransformOpen() ? 1 : 0);
        cloudFuncOpenList.add(isSceneTypeControlOpen() ? 1 : 0);
    }

    public static void setVendorServerIsOk(boolean vendorServerIsOk) {
        DataRecorder.vendorServerIsOk = vendorServerIsOk;
    }

    public static void setVendorStrategySupport1(int vendorStrategySupport1) {
        DataRecorder.vendorStrategySupport1 = vendorStrategySupport1;
    }

    public static void setVendorStrategySupport2(int vendorStrategySupport2) {
        DataRecorder.vendorStrategySupport2 = vendorStrategySupport2;
    }

    public static void setVendorStrategySupport3(int vendorStrategySupport3) {
        DataRecorder.vendorStrategySupport3 = vendorStrategySupport3;
    }

    public static void setVendorStrategySupport4(int vendorStrategySupport4) {
        DataRecorder.vendorStrategySupport4 = vendorStrategySupport4;
    }

    public static void setVendorStrategySupport5(int vendorStrategySupport5) {
        DataRecorder.vendorStrategySupport5 = vendorStrategySupport5;
    }

    public static void setVendorStrategySupport6(int vendorStrategySupport6) {
        DataRecorder.vendorStrategySupport6 = vendorStrategySupport6;
    }

    public static void setVendorStrategySupport7(int vendorStrategySupport7) {
        DataRecorder.vendorStrategySupport7 = vendorStrategySupport7;
    }

    public static void setVendorStrategySupport8(int vendorStrategySupport8) {
        DataRecorder.vendorStrategySupport8 = vendorStrategySupport8;
    }

    public static void setVendorStrategySupportStr() {
        // Joins the eight ints in order: support1 = 1 with the others 0 gives "1|0|0|0|0|0|0|0".
        vendorStrategySupportStr = getVendorStrategySupport1() + "|" + getVendorStrategySupport2()
                + "|" + getVendorStrategySupport3() + "|" + getVendorStrategySupport4() + "|"
                + getVendorStrategySupport5() + "|" + getVendorStrategySupport6() + "|"
                + getVendorStrategySupport7() + "|" + getVendorStrategySupport8();
    }

    public static void setVendorTempLevel(String vendorTempLevel) {
        DataRecorder.vendorTempLevel = vendorTempLevel;
    }

    private static void setUsersCount(String usersCount) {
        currentUserCount = usersCount;
        String needReportData;
        String originStr = mRecordDataMap.get(KogKey.USERS_COUNT.getKeyStr());
        // Unlike the other history setters, the newest value goes first: a stored "1" and a new
        // "3" give "3_1".
        if (originStr != null) {
            needReportData = usersCount + "_" + originStr;
        } else {
            needReportData = currentUserCount;
        }

        mRecordDataMap.put(KogKey.USERS_COUNT.getKeyStr(), needReportData);
    }

    public static void setTargetFPS(String targetFPS) {
        currentTargetFPS = targetFPS;
        mRecordDataMap.put(KogKey.FPS_TARGET.getKeyStr(), targetFPS);
    }

    public static void setThreadMatchRules(String threadMatchRules) {
        DataRecorder.threadMatchRules = threadMatchRules;
    }

    public static void resetDataInMap(String key) {
        // Accumulated entries are cleared, single-value entries are restored from their latest
        // value, and the three cached fields are blanked through their setters rather than in the
        // map.
        switch (key) {
            case NET_LATENCY_STR:
            case FRAME_MISS_STR:
            case NET_LATENCY_AVG_STR:
            case FRAME_MISS_AVG_STR:
                // An empty string rather than removal keeps the key present; setFrameMiss and
                // setNetLatency then store their next value alone.
                mRecordDataMap.put(key, "");
                break;
            case ROLE_STATUS_STR:
                // Writes back the latest single status so the next setRoleStatus call joins onto
                // one value instead of the whole history.
                mRecordDataMap.put(key, currentRoleStaus);
                break;
            case USERS_COUNT_STR:
                mRecordDataMap.put(key, currentUserCount);
                break;
            case RECORDING_STR:
                mRecordDataMap.put(key, currentRecording);
                break;
            // These three cases set cached fields to "" rather than touching mRecordDataMap, so
            // their getters return "" afterwards instead of null.
            case FPS_LEVEL:
                setFpsLevel("");
                break;
            case DYNAMIC_SETTING:
                setDynamicSetting("");
                break;
            case VENDOR_TEMP_LEVEL:
                setVendorTempLevel("");
                break;
            default:
                break;
        }
    }

    public static void resetInstallSign() {
        // Storing "" makes the next getInstallSign call generate and persist a new sign.
        SharedPrefUtil.put(KEY_INSTALL_SIGN, "");
    }
}
