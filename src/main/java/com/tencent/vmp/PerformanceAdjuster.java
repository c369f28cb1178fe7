/*
 * Routes a game's performance calls to the one device SDK proxy that suits the running phone, and
 * records the same data locally through GameState and PerfReporter. A public registerCallBack call
 * runs setup on a worker thread. Setup loads the SDK and function config through
 * PerfConfigBuilder, picks a proxy and stores its kind in the static mSdkType, registers the game
 * callback, and may start a report thread and a battery receiver. After setup, the setDataReport,
 * setFpsDataReport, setThreadStatus and scene methods switch on mSdkType to reach the matching
 * proxy field, gated by flags such as sceneSupported and threadStatusSupported that setup filled
 * in. While mSdkType is UNKOWN, most of these methods only record data locally.
 */
package com.tencent.vmp;

import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.tencent.vmp.function.FunctionSupport;
import com.tencent.vmp.gamedata.GameDataSender;
import com.tencent.vmp.gamedata.HuaweiGameKey;
import com.tencent.vmp.gamedata.VivoGameKey;
import com.tencent.vmp.json.OptCfgParser;
import com.tencent.vmp.json.PerfConfigBuilder;
import com.tencent.vmp.report.BeaconUtil;
import com.tencent.vmp.report.GameState;
import com.tencent.vmp.report.PerfReporter;
import com.tencent.vmp.report.ReportKey;
import com.tencent.vmp.report.ReportThread;
import com.tencent.vmp.report.ReturnCode;
import com.tencent.vmp.sdkproxy.Huawei2SdkProxy;
import com.tencent.vmp.sdkproxy.HuaweiSdkProxy;
import com.tencent.vmp.sdkproxy.OppoSdkProxy;
import com.tencent.vmp.sdkproxy.Samsung2SdkProxy;
import com.tencent.vmp.sdkproxy.SamsungSdkProxy;
import com.tencent.vmp.sdkproxy.SdkProxy;
import com.tencent.vmp.sdkproxy.Vivo2SdkProxy;
import com.tencent.vmp.sdkproxy.VivoSdkProxy;
import com.tencent.vmp.sdkproxy.XiaomiSdkProxy;
import com.tencent.vmp.strategy.BatteryStrategy;
import com.tencent.vmp.strategy.FpsStrategyType;
import com.tencent.vmp.utils.ArrayUtil;
import com.tencent.vmp.utils.DeviceInfo;
import com.tencent.vmp.utils.FileUtil;
import com.tencent.vmp.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PerformanceAdjuster {
    /**
     * Static, so a later setup replaces the executor and thread an earlier setup started; only
     * startReportThread assigns it.
     */
    private static ExecutorService executor;
    /**
     * Null until startReportThread runs; the suspend, resume and idle helpers treat null as no
     * thread, and isReportThreadIdle then reports true.
     */
    private static ReportThread reportThread;
    /**
     * Static and shared by every instance. selectAvailableSdk sets it; it is reset to UNKOWN on a
     * failed VIVO2 connect, on a setup timeout, and on any exception in the setup worker. Every
     * per-type switch below reads it, and getSdkProxy maps it back to a proxy field.
     */
    public static SdkType mSdkType = SdkType.UNKOWN;
    /**
     * Proxy fields stay null unless selectAvailableSdk assigns them; it assigns a field before it
     * sets the matching type, and each dispatch switch dereferences only the field for the current
     * type, with VIVO2 also using vivoSdk.
     */
    private HuaweiSdkProxy huaweiSdk = null;
    private Huawei2SdkProxy huawei2Sdk = null;
    private SamsungSdkProxy samsungSdk = null;
    private Samsung2SdkProxy samsung2Sdk = null;
    private VivoSdkProxy vivoSdk = null;
    private Vivo2SdkProxy vivo2Sdk = null;
    private XiaomiSdkProxy xiaomiSdk = null;
    private OppoSdkProxy oppoSdk = null;
    /**
     * Holds the callback built by the five-argument registerCallBack, which passes effect-level
     * changes to the native method.
     */
    private GCallBack gameCallBack = null;
    private boolean callBackSupported = false;
    private boolean sceneSupported = false;
    private boolean fpsStrategyEnabled = false;
    private boolean batteryStrategyEnabled = false;
    private boolean threadStatusSupported = false;
    /**
     * The only flag that defaults to true, so it is reported as true when the config load fails
     * and initSdk never reads the builder's value.
     */
    private boolean basicFuncSupported = true;
    private boolean optCfgEnabled = false;
    BatteryInfoReceiver batteryReceiver = null;
    /**
     * "-1" is the value reported when no option config was produced; initSdk replaces it only
     * after a successful parse.
     */
    private String optCfgStr = "-1";
    /**
     * The setup worker sets this to 1 once reportSdkConfig returns, and the polling loop in
     * registerCallBack times out only while it is still 0. Nothing here sets it back to 0, so the
     * timeout cannot fire on a later registration by the same instance.
     */
    private int callBackState = 0;

    /**
     * Sets the closed-file flag from whether a file named after the package exists in the app's
     * external files directory, then loads the SDK config. On success it selects a proxy and
     * copies each function flag from the builder into fields and into PerfReporter and GameState.
     * On failure every flag keeps its default and the error code is logged and returned.
     * getExternalFilesDir may return null, and then getPath throws into the caller's catch.
     */
    private ReturnCode initSdk(Context context, GCallBack callBack) {
        LogUtil.log("VMPSDK", "checkSdkIsClosed: ");
        String packageName = context.getPackageName();
        String path = context.getExternalFilesDir("").getPath();
        // For a package a.b the checked path is the directory followed by "/a.b"; whether it
        // exists becomes the flag given to both PerfReporter and the config builder.
        String filePath = path + "/" + packageName;
        String logFilePath = path + "/" + packageName + ".log";
        if (!LogUtil.checkLogFile(logFilePath)) {
            LogUtil.log("VMPSDK", "Perf_init: not found " + packageName + ".log file.");
        }
        boolean isContainClosedFile = FileUtil.exists(filePath);
        PerfReporter.setContainClosedFile(isContainClosedFile);
        if (!isContainClosedFile) {
            LogUtil.log("VMPSDK", "Perf_init: not find " + filePath + " file. ");
        }
        PerfConfigBuilder builder = new PerfConfigBuilder();
        // All identity fields are set on the builder before loadSdkConfig runs, and
        // getSdkConfigResult is read only afterwards.
        builder.setGameName(GameState.getGameName()).setVersionCode(getVersionCode()).setGameVersion(GameState.getGameVersion()).setModel(DeviceInfo.getModel()).setQimei(BeaconUtil.getQimei()).setClosedFileExists(isContainClosedFile).loadSdkConfig();
        ReturnCode result = builder.getSdkConfigResult();
        if (ReturnCode.VMP_SUCCESS == result) {
            // Selection runs only after a successful load, because it reads the closed SDK names
            // and closed models from the loaded builder.
            selectAvailableSdk(context, callBack, builder);
        }
        LogUtil.log("VMPSDK", "checkWhichSdkFuncIsSupport: sdk is: " + mSdkType.getName());
        LogUtil.log("VMPSDK", "sdkVersion:" + getVersionName() + "  qimei:" + BeaconUtil.getQimei());
        // The type is set after selection, so loadFuncConfig sees the chosen type, or UNKOWN when
        // nothing was selected.
        builder.setSdkType(mSdkType.getName());
        if (ReturnCode.VMP_SUCCESS == result) {
            builder.loadFuncConfig();
            callBackSupported = builder.isCallBackSupported();
            threadStatusSupported = builder.isThreadStatusSupported();
            sceneSupported = builder.isSceneSupported();
            optCfgEnabled = builder.isOptCfgEnabled();
            fpsStrategyEnabled = builder.isFpsStrategyEnabled();
            batteryStrategyEnabled = builder.isBatteryStrategyEnabled();
            basicFuncSupported = builder.isBasicFuncSupported();
            // checkDeviceIsReal and the func7 and func8 report entries read these settings back
            // through PerfReporter.
            PerfReporter.setDeviceCheckConfig(builder.getDeviceCheckConfig());
            PerfReporter.setExtraReportConfig(builder.getExtraReportConfig());
            PerfReporter.setSceneSupported(sceneSupported);
            GameState.setBasicFuncSupported(basicFuncSupported);
            // The support check runs only after the flags and the basic-function state have been
            // published.
            new FunctionSupport(context).checkSupport();
            if (optCfgEnabled) {
                OptCfgParser cfgParser = new OptCfgParser();
                // The model is lower-cased here, as in selectAvailableSdk, before it is passed to
                // the option config parser.
                boolean isGenerated = cfgParser.parse(isContainClosedFile, packageName, DeviceInfo.getModel().toLowerCase());
                ReturnCode getOptCfg = cfgParser.getResult();
                // optCfgStr changes only when the parser reports a generated config and its result
                // is VMP_SUCCESS; otherwise it keeps "-1".
                if (isGenerated && getOptCfg == ReturnCode.VMP_SUCCESS) {
                    optCfgStr = cfgParser.getOptCfg();
                }
            }
        } else {
            LogUtil.log("VMPSDK", "checkWhichSdkFuncIsSupport: error_code : " + result.getCode());
        }
        return result;
    }

    /**
     * Returns the proxy field for mSdkType, or null for UNKOWN or any type without a branch here;
     * reportSdkConfig hands the result to PerfReporter.
     */
    private SdkProxy getSdkProxy() {
        if (SdkType.HUAWEI == mSdkType) {
            return this.huaweiSdk;
        }
        if (SdkType.HUAWEI2 == mSdkType) {
            return this.huawei2Sdk;
        }
        if (SdkType.SAMSUNG == mSdkType) {
            return this.samsungSdk;
        }
        if (SdkType.SAMSUNG2 == mSdkType) {
            return this.samsung2Sdk;
        }
        if (SdkType.VIVO == mSdkType) {
            return this.vivoSdk;
        }
        if (SdkType.VIVO2 == mSdkType) {
            return this.vivo2Sdk;
        }
        if (SdkType.XIAOMI == mSdkType) {
            return this.xiaomiSdk;
        }
        if (SdkType.OPPO == mSdkType) {
            return this.oppoSdk;
        }
        return null;
    }

    /**
     * Forwards an integer-keyed value only for VIVO2, with the key as decimal text (key 12 is sent
     * as "12"); every other type ignores it.
     */
    private void sendVivoDataReport(int key, String value) {
        switch (mSdkType) {
            case VIVO2:
                GameDataSender.sendData(String.valueOf(key), value, this.vivo2Sdk);
                return;
            default:
                return;
        }
    }

    /**
     * Picks at most one proxy by the lower-cased manufacturer, and picks none when the lower-cased
     * model is in the closed-model list. Within a manufacturer, a name in the closed-SDK list
     * skips that proxy. Where two proxies exist, the first one that reports VMP_SUCCESS sets
     * mSdkType. When none does, mSdkType keeps its previous value. The XIAOMI branch does not
     * consult the closed-SDK list.
     */
    private void selectAvailableSdk(Context context, GCallBack callBack, PerfConfigBuilder builder) {
        String[] sdkNameArray = builder.getClosedSdkNames();
        String[] closedModelArray = builder.getClosedModels();
        String manufacture = DeviceInfo.getManufacturer().toLowerCase();
        String model = DeviceInfo.getModel().toLowerCase();
        boolean isClosed = ArrayUtil.contains(closedModelArray, model);
        // compareTo(...) == 0 is an exact, case-sensitive equality test on the already lower-cased
        // manufacturer.
        if (!isClosed && manufacture.compareTo("huawei") == 0) {
            boolean isHuawei2Closed = ArrayUtil.contains(sdkNameArray, "huawei2");
            if (!isHuawei2Closed) {
                this.huawei2Sdk = Huawei2SdkProxy.getInstance();
                // The package name must be set before init; this is the only branch that passes
                // the game callback during selection.
                this.huawei2Sdk.setPackageName(context.getPackageName());
                ReturnCode huawei2Init = this.huawei2Sdk.init(callBack);
                if (ReturnCode.VMP_SUCCESS == huawei2Init) {
                    mSdkType = SdkType.HUAWEI2;
                    LogUtil.log("VMPSDK", "huawei2 sdk is available");
                } else {
                    LogUtil.log("VMPSDK", "huawei2 sdk is not available");
                }
            } else {
                LogUtil.log("VMPSDK", "checkWhichSdkIsAvailable: all huawei sdk is close.");
            }
        } else if (!isClosed && manufacture.compareTo("vivo") == 0) {
            boolean isVivo2Closed = ArrayUtil.contains(sdkNameArray, "vivo2");
            if (!isVivo2Closed) {
                this.vivo2Sdk = Vivo2SdkProxy.getInstance();
                // vivoSdk is fetched even when vivo2 succeeds, because registration and
                // unregistration for VIVO2 also query it.
                this.vivoSdk = VivoSdkProxy.getInstance();
                ReturnCode vivo2Available = this.vivo2Sdk.checkAvailable();
                if (ReturnCode.VMP_SUCCESS == vivo2Available) {
                    mSdkType = SdkType.VIVO2;
                    LogUtil.log("VMPSDK", "vivo2 sdk is available.");
                } else {
                    // The vivo proxy is tried as a fallback only when vivo2 is not available and
                    // "vivo" is not in the closed list.
                    boolean isVivoClosed = ArrayUtil.contains(sdkNameArray, "vivo");
                    if (!isVivoClosed) {
                        this.vivoSdk = VivoSdkProxy.getInstance();
                        ReturnCode vivoAvailable = this.vivoSdk.checkAvailable();
                        if (ReturnCode.VMP_SUCCESS == vivoAvailable) {
                            mSdkType = SdkType.VIVO;
                            LogUtil.log("VMPSDK", "vivo2 not ok, vivo sdk is available.");
                        } else {
                            LogUtil.log("VMPSDK", "vivo2 not ok, vivo sdk is not available.");
                        }
                    }
                }
            } else {
                boolean isVivoClosed = ArrayUtil.contains(sdkNameArray, "vivo");
                if (!isVivoClosed) {
                    this.vivoSdk = VivoSdkProxy.getInstance();
                    ReturnCode vivoAvailable = this.vivoSdk.checkAvailable();
                    if (ReturnCode.VMP_SUCCESS == vivoAvailable) {
                        mSdkType = SdkType.VIVO;
                        LogUtil.log("VMPSDK", "vivo sdk is available.");
                    } else {
                        LogUtil.log("VMPSDK", "vivo sdk is not available.");
                    }
                } else {
                    LogUtil.log("VMPSDK", "checkWhichSdkIsAvailable: all vivo sdk is close.");
                }
            }
        } else if (!isClosed && manufacture.compareTo("samsung") == 0) {
            boolean isSamsung2Closed = ArrayUtil.contains(sdkNameArray, "samsung2");
            // The older samsung proxy is tried only when samsung2 is closed; a failed samsung2
            // init leaves mSdkType unchanged and tries no fallback.
            if (!isSamsung2Closed) {
                this.samsung2Sdk = Samsung2SdkProxy.getInstance();
                ReturnCode samsung2Init = this.samsung2Sdk.init(context);
                if (ReturnCode.VMP_SUCCESS == samsung2Init) {
                    mSdkType = SdkType.SAMSUNG2;
                    LogUtil.log("VMPSDK", "samsung2 sdk is available.");
                }
            } else {
                boolean isSamsungClosed = ArrayUtil.contains(sdkNameArray, "samsung");
                if (!isSamsungClosed) {
                    this.samsungSdk = SamsungSdkProxy.getInstance();
                    ReturnCode samsungAvailable = this.samsungSdk.checkAvailable();
                    if (ReturnCode.VMP_SUCCESS == samsungAvailable) {
                        mSdkType = SdkType.SAMSUNG;
                        LogUtil.log("VMPSDK", "samsung2 not ok, samsung sdk is available.");
                    } else {
                        LogUtil.log("VMPSDK", "samsung2 not ok, samsung sdk is not available.");
                    }
                } else {
                    LogUtil.log("VMPSDK", "checkWhichSdkIsAvailable: samsung sdk is close.");
                }
            }
        } else if (!isClosed && manufacture.compareTo("xiaomi") == 0) {
            this.xiaomiSdk = XiaomiSdkProxy.getInstance();
            ReturnCode xiaomiAvailable = this.xiaomiSdk.checkAvailable();
            if (ReturnCode.VMP_SUCCESS == xiaomiAvailable) {
                mSdkType = SdkType.XIAOMI;
                LogUtil.log("VMPSDK", "xiaomi sdk is available.");
            } else {
                LogUtil.log("VMPSDK", "xiaomi sdk is not available.");
            }
        } else if (!isClosed && manufacture.compareTo("oppo") == 0) {
            boolean isOppoClosed = ArrayUtil.contains(sdkNameArray, "oppo");
            // When "oppo" is in the closed list, nothing is logged and no type is set.
            if (!isOppoClosed) {
                this.oppoSdk = OppoSdkProxy.getInstance();
                ReturnCode oppoAvailable = this.oppoSdk.checkAvailable();
                if (ReturnCode.VMP_SUCCESS == oppoAvailable) {
                    mSdkType = SdkType.OPPO;
                    LogUtil.log("VMPSDK", "checkWhichSdkIsAvailable: oppo sdk is available.");
                } else {
                    LogUtil.log("VMPSDK", "checkWhichSdkIsAvailable: no oppo sdk is available.");
                }
            }
        } else {
            LogUtil.log("VMPSDK", "None sdk is support. manufacture: " + manufacture);
        }
    }

    /**
     * Loads the battery strategy for the current game. Only when the strategy is enabled and a
     * receiver exists does it give the receiver its start and stop thresholds and the callback;
     * otherwise it clears batteryStrategyEnabled. The result code goes to GameState in both cases.
     * This runs after reportSdkConfig, so the func4 value already reported is the config flag, not
     * this outcome.
     */
    private void setupBatteryStrategy(GCallBack callBack) {
        BatteryStrategy strategy = new BatteryStrategy(GameState.getGameName());
        boolean result = strategy.isEnabled();
        GameState.setBatteryStrategyCode(strategy.getResult().getCode());
        if (this.batteryReceiver != null && result) {
            this.batteryReceiver.setStrategyEnabled(result);
            this.batteryReceiver.setThresholds(strategy.getStartThreshold(), strategy.getStopThreshold());
            this.batteryReceiver.setCallBack(callBack);
            this.batteryStrategyEnabled = true;
            return;
        }
        this.batteryStrategyEnabled = false;
    }

    /**
     * Sends one key and value to the selected proxy only when scene support is on. VIVO2 and
     * HUAWEI2 keys are renamed through their maps, SAMSUNG2, XIAOMI and OPPO get the key
     * unchanged, and every other type drops the pair.
     */
    private void sendToManufacturer(String key, String value) {
        if (!this.sceneSupported) {
            LogUtil.log("VMPSDK", "scene func support is false.: GameInfo do not need send.");
            return;
        }
        LogUtil.log("VMPSDK", "handleMessage to manufacturer:" + key + ":" + value);
        switch (mSdkType) {
            case VIVO2:
                GameDataSender.sendData(mapVivoKey(key), value, this.vivo2Sdk);
                return;
            case HUAWEI2:
                GameDataSender.sendData(mapHuaweiKey(key), value, this.huawei2Sdk);
                return;
            case SAMSUNG2:
                GameDataSender.sendData(key, value, this.samsung2Sdk);
                return;
            case XIAOMI:
                GameDataSender.sendData(key, value, this.xiaomiSdk);
                return;
            case OPPO:
                GameDataSender.sendData(key, value, this.oppoSdk);
                return;
            default:
                return;
        }
    }

    /**
     * Loads the FPS strategy for the game into a fresh builder and copies it into GameState, as
     * threshold and level lists for type FPS or as sixteen separate fields for FPS2. A strategy of
     * any other type only switches FpsStrategyOn on. The result code is stored whether or not a
     * strategy exists.
     */
    private void checkAndSetFpsStrategy() {
        LogUtil.log("VMPSDK", "checkAndSetFpsStratety: start");
        PerfConfigBuilder builder = new PerfConfigBuilder();
        builder.setGameName(GameState.getGameName()).loadFpsStrategy();
        if (builder.hasFpsStrategy()) {
            GameState.setFpsStrategyOn(true);
            if (builder.getFpsStrategyType() == FpsStrategyType.FPS) {
                GameState.setFpsStrategyType(FpsStrategyType.FPS.toString());
                GameState.setFpsThresholds(builder.getFpsThresholds());
                GameState.setFpsLevels(builder.getFpsLevels());
            } else if (builder.getFpsStrategyType() == FpsStrategyType.FPS2) {
                GameState.setFpsStrategyType(FpsStrategyType.FPS2.toString());
                GameState.setFps2Strategy(builder.fps2First, builder.fps2Second, builder.fps2Third, builder.fps2Fourth, builder.fps2Fifth, builder.fps2Sixth, builder.fps2Seventh, builder.fps2Eighth, builder.fps2Ninth, builder.fps2Tenth, builder.fps2Eleventh, builder.fps2Twelfth, builder.fps2Thirteenth, builder.fps2Fourteenth, builder.fps2Fifteenth, builder.fps2Sixteenth);
            }
        } else {
            LogUtil.log("VMPSDK", "checkAndSetFpsStratety: error_code: " + builder.getFpsStrategyResult().getCode());
        }
        GameState.setFpsStrategyCode(builder.getFpsStrategyResult().getCode());
    }

    /**
     * Resets GameState, runs initSdk, then reports a flat map of the result code, the selected
     * type, the option config and nine function flags, func0 to func8. PerfReporter gets the proxy
     * here, before the setup worker may still drop VIVO2 to UNKOWN after a failed connect.
     */
    private void reportSdkConfig(Context context, GCallBack callBack) {
        GameState.init();
        ReturnCode result = initSdk(context, callBack);
        Map<String, String> sdkConf = new HashMap<>();
        sdkConf.put("result", String.valueOf(result.getCode()));
        sdkConf.put("sdk_type", mSdkType.getName());
        sdkConf.put("optcfg", getOptCfgStr());
        sdkConf.put("func0", String.valueOf(this.basicFuncSupported));
        sdkConf.put("func1", String.valueOf(this.callBackSupported));
        sdkConf.put("func2", String.valueOf(this.sceneSupported));
        sdkConf.put("func3", String.valueOf(this.fpsStrategyEnabled));
        sdkConf.put("func4", String.valueOf(this.batteryStrategyEnabled));
        sdkConf.put("func5", String.valueOf(this.threadStatusSupported));
        sdkConf.put("func6", String.valueOf(this.optCfgEnabled));
        sdkConf.put("func7", String.valueOf(PerfReporter.isDeviceCheckOpen()));
        sdkConf.put("func8", String.valueOf(PerfReporter.isExtraReportOpen()));
        LogUtil.log("VMPSDK", "checkAndSetSdkConfig:result" + sdkConf);
        PerfReporter.setSdkProxy(getSdkProxy());
        GameState.reportSdkConfig(sdkConf);
    }

    /**
     * Registers the game callback with the selected proxy and reports the result code. When
     * callback support is off it returns an error at once, without reporting. For VIVO2 both
     * proxies are registered: the vivo proxy's result is returned when that proxy is available,
     * otherwise vivo2's result.
     */
    private ReturnCode registerSdkCallBack(Context context, GCallBack callBack) {
        ReturnCode result;
        if (!this.callBackSupported) {
            result = ReturnCode.ERROR_GAME_CALLBACK_ALL_NOT_AVAILABL;
        } else {
            switch (mSdkType) {
                case VIVO2:
                    LogUtil.log("VMPSDK", "start to register vivo2 sdk callback.");
                    ReturnCode vivo2Result = this.vivo2Sdk.registerCallBack(callBack);
                    // Relies on vivoSdk having been fetched in the VIVO2 branch of selection;
                    // availability is checked again at registration time.
                    if (this.vivoSdk.checkAvailable() == ReturnCode.VMP_SUCCESS) {
                        result = this.vivoSdk.registerCallBack(callBack);
                    } else {
                        result = vivo2Result;
                    }
                    break;
                case VIVO:
                    LogUtil.log("VMPSDK", "start to register vivo sdk callback.");
                    result = this.vivoSdk.registerCallBack(callBack);
                    // The temperature is read only for this log line.
                    LogUtil.log("VMPSDK", "vivo temp is : " + this.vivoSdk.getTemperature());
                    break;
                case HUAWEI2:
                    LogUtil.log("VMPSDK", "start to register huawei2 sdk callback.");
                    result = this.huawei2Sdk.registerCallBack(callBack);
                    break;
                case HUAWEI:
                    LogUtil.log("VMPSDK", "start to register huawei sdk callback.");
                    result = this.huaweiSdk.registerCallBack(callBack);
                    break;
                case SAMSUNG2:
                    LogUtil.log("VMPSDK", "start to register samsung2 sdk callback.");
                    result = this.samsung2Sdk.registerCallBack(callBack);
                    break;
                case SAMSUNG:
                    LogUtil.log("VMPSDK", "start to register samsung sdk callback.");
                    result = this.samsungSdk.registerCallBack(callBack);
                    break;
                case XIAOMI:
                    LogUtil.log("VMPSDK", "start to register xiaomi sdk callback.");
                    result = this.xiaomiSdk.registerCallBack(context, callBack);
                    break;
                case OPPO:
                    LogUtil.log("VMPSDK", "start to register oppo sdk callback. ");
                    result = this.oppoSdk.registerCallBack(callBack);
                    break;
                default:
                    result = ReturnCode.ERROR_MOBILE_NOT_SUPPORT_SDK;
                    break;
            }
            // Once callback support is on, the result is reported for every outcome, including the
            // unsupported-type error.
            Map<String, String> callbackConf = new HashMap<>();
            callbackConf.put("result", String.valueOf(result.getCode()));
            GameState.reportRegisterResult(callbackConf);
        }
        return result;
    }

    /**
     * Sends GameState.powerMode as the role status, only when scene support is on and the type is
     * HUAWEI2.
     */
    private void sendRoleStatus() {
        if (!this.sceneSupported) {
            LogUtil.log("VMPSDK", "scene func support is false.: game powermode do not need send.");
            return;
        }
        switch (mSdkType) {
            case HUAWEI2:
                String string = String.valueOf(GameState.powerMode);
                GameDataSender.sendData(HuaweiGameKey.ROLESTATUS.getKey(), string, this.huawei2Sdk);
                return;
            default:
                return;
        }
    }

    /**
     * Sends a frame rate to the proxy when scene support is on. VIVO2 gets a one-field JSON object
     * built here, so "59.5" becomes that object with the FPS key and the value "59.5". HUAWEI2
     * gets the mapped FPS key, and XIAOMI, OPPO and SAMSUNG2 go through GameDataSender.sendFps.
     */
    private void sendFps(String key) {
        if (!this.sceneSupported) {
            LogUtil.log("VMPSDK", "scene func support is false.: Fps do not need send.");
            return;
        }
        switch (mSdkType) {
            case VIVO2:
                String fpsDenyJson = "{\"" + VivoGameKey.FPS.getKey() + "\": \"" + key + "\"}";
                this.vivo2Sdk.sendData(fpsDenyJson);
                return;
            case HUAWEI2:
                GameDataSender.sendData(HuaweiGameKey.FPS.getKey(), key, this.huawei2Sdk);
                return;
            case XIAOMI:
                GameDataSender.sendFps(key, this.xiaomiSdk);
                return;
            case OPPO:
                GameDataSender.sendFps(key, this.oppoSdk);
                return;
            case SAMSUNG2:
                GameDataSender.sendFps(key, this.samsung2Sdk);
                return;
            default:
                return;
        }
    }

    /**
     * Enables the reporting helper only when BeaconUtil says it is available; otherwise it only
     * logs, and setup carries on.
     */
    private void ensureBeaconReady() {
        if (BeaconUtil.isAvailable()) {
            BeaconUtil.setEnabled(true);
        } else {
            LogUtil.log("VMPSDK", "checkBeaconIsAvailable: can not resolve beacon.");
        }
    }

    /**
     * Forwards free-form extra info only for VIVO2.
     */
    private void sendOtherInfo(String key) {
        switch (mSdkType) {
            case VIVO2:
                GameDataSender.sendOtherInfo(key, this.vivo2Sdk);
                return;
            default:
                return;
        }
    }

    /**
     * Starts a new ReportThread on a new single-thread executor and stores both statically.
     * registerCallBack pauses it right after, and match "go" and "end" events resume and pause it.
     */
    private void startReportThread() {
        reportThread = new ReportThread();
        executor = Executors.newSingleThreadExecutor();
        executor.execute(reportThread);
    }

    /**
     * Sends an already built JSON string unchanged to the selected proxy, gated on scene support;
     * the apmKey batch uses this path.
     */
    private void sendToAllManufacturers(String value) {
        if (!this.sceneSupported) {
            LogUtil.log("VMPSDK", "scene func support is false.: GameInfo do not need send.");
            return;
        }
        LogUtil.log("VMPSDK", "handleMessage to manufacturer:all" + value);
        switch (mSdkType) {
            case VIVO2:
                this.vivo2Sdk.sendData(value);
                return;
            case HUAWEI2:
                this.huawei2Sdk.sendData(value);
                return;
            case SAMSUNG2:
                this.samsung2Sdk.sendData(value);
                return;
            case XIAOMI:
                this.xiaomiSdk.sendData(value);
                return;
            case OPPO:
                this.oppoSdk.sendData(value);
                return;
            default:
                return;
        }
    }

    private void suspendReportThread() {
        if (reportThread != null) {
            reportThread.pauseReport();
        }
    }

    /**
     * On "go" it clears per-match data, increments GameState.matchCount, stores the new count as
     * match_mark and resumes reporting; a count of 2 becomes 3 and "3" is stored. On "end" it
     * pauses reporting; other values are ignored.
     */
    private void handleMatchState(String value) {
        switch (value) {
            case "go":
                GameState.resetMatchData();
                GameState.matchCount++;
                GameState.putReportData("match_mark", String.valueOf(GameState.matchCount));
                resumeReportThread();
                break;
            case "end":
                suspendReportThread();
                break;
            default:
                break;
        }
    }

    private void resumeReportThread() {
        if (reportThread != null) {
            reportThread.resumeReport();
        }
    }

    /**
     * For HUAWEI2 only, turns "go" and "end" into a battle-state JSON object with the value 1 or
     * 0; other values and other types send nothing.
     */
    private void sendHuaweiBattleState(String value) {
        if (mSdkType == SdkType.HUAWEI2) {
            switch (value) {
                case "go":
                    String goStateJson = "{\"" + HuaweiGameKey.BATTLE.getKey() + "\":1}";
                    this.huawei2Sdk.sendData(goStateJson);
                    return;
                case "end":
                    String endStateJson = "{\"" + HuaweiGameKey.BATTLE.getKey() + "\":0}";
                    this.huawei2Sdk.sendData(endStateJson);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * For the one package name compared here, the match state drives both scene notification and
     * the report thread, and the early return skips the battle-state message; for any other game
     * only that HUAWEI2 message can be sent.
     */
    private void dispatchSceneData(String value) {
        if (GameState.getGameName().equals("com.tencent.tmgp.nssGame")) {
            notifySceneToSystem(String.valueOf(value));
            handleMatchState(value);
            return;
        }
        sendHuaweiBattleState(value);
    }

    /**
     * Reports idle when no thread exists, so setFpsDataReport never tries to pause a missing
     * thread.
     */
    private boolean isReportThreadIdle() {
        if (reportThread != null) {
            return reportThread.isPaused();
        }
        return true;
    }

    /**
     * Maps a scene name to a fixed id, type and level for notifyGameSceneToSystem, always with an
     * empty start time. "sceneload" and "lobbyload" share one triple, and any unrecognised name
     * gets the same triple as "end".
     */
    private void notifySceneToSystem(String sceneId) {
        switch (sceneId) {
            case "999":
                notifyGameSceneToSystem(4, 1, 0, "");
                return;
            case "loginload":
                notifyGameSceneToSystem(3, 3, 1, "");
                return;
            case "sceneload":
                notifyGameSceneToSystem(5, 3, 1, "");
                return;
            case "lobbyload":
                notifyGameSceneToSystem(5, 3, 1, "");
                return;
            case "go":
                notifyGameSceneToSystem(101, 3, 1, "");
                return;
            case "end":
                notifyGameSceneToSystem(7, 1, 0, "");
                return;
            default:
                notifyGameSceneToSystem(7, 1, 0, "");
                return;
        }
    }

    /**
     * Scene names from MapID reach the system only for that one package name.
     */
    private void notifySceneIfNssGame(String sceneId) {
        if (GameState.getGameName().equals("com.tencent.tmgp.nssGame")) {
            notifySceneToSystem(sceneId);
        }
    }

    /**
     * true selects level 7 and false selects level 1; what each level allows is decided inside
     * LogUtil.
     */
    public static void setLogAble(boolean debugable) {
        if (debugable) {
            LogUtil.setLogLevel(7);
        } else {
            LogUtil.setLogLevel(1);
        }
    }

    /**
     * A key mapped in mHuaweiKeyMap returns its mapped name, a key mapped to null returns null,
     * and a key not in the map is returned unchanged. For example, the BATTERY_TEMP report key
     * yields null, while an unlisted key passes through as is.
     */
    String mapHuaweiKey(String key) {
        if (mHuaweiKeyMap.containsKey(key)) {
            String string = mHuaweiKeyMap.get(key);
            if (string == null) {
                return null;
            }
            return string;
        }
        return key;
    }

    /**
     * Returns {"result":N}. N stays 0 while the stored check result is -1, read here as not yet
     * initialised, or while the check function is off; otherwise N is the stored check result.
     */
    public String checkDeviceIsReal() {
            int nCheckResult = 0;
            if (PerfReporter.getDeviceCheckResult() == -1) {
                LogUtil.log("VMPSDK", "Perf_checkDevice: you need init first.");
            } else if (!PerfReporter.isDeviceCheckOpen()) {
                LogUtil.log("VMPSDK", "Perf_checkDevice: device check func is not open.");
            } else {
                nCheckResult = PerfReporter.getDeviceCheckResult();
            }
            LogUtil.log("VMPSDK", "Perf_checkDevice: check result: " + nCheckResult);
            return "{\"result\":" + nCheckResult + "}";
        }

    /**
     * Returns "-1" until the setup worker has registered a battery receiver, which happens only
     * when a non-null context was passed.
     */
    public String getBatteryTemperature() {
            if (this.batteryReceiver != null) {
                return this.batteryReceiver.getTemperature();
            }
            return "-1";
        }

    /**
     * A disabled option config and an empty one both give "-1", so callers cannot tell them apart.
     */
    public String getOptCfgStr() {
            if (!this.optCfgEnabled) {
                return "-1";
            }
            if (this.optCfgStr.equals("")) {
                return "-1";
            }
            return this.optCfgStr;
        }

    /**
     * Only HUAWEI2 supplies phone info; every other type, and any exception, gives "None".
     */
    public String getPhoneInfo() {
            try {
                switch (mSdkType) {
                    case HUAWEI2:
                        return this.huawei2Sdk.getPhoneInfo();
                    default:
                        return "None";
                }
            } catch (Throwable e) {
                LogUtil.log("VMPSDK", "getPhoneInfo: exception.");
                return "None";
            }
        }

    /**
     * Returns -1 unless the type is VIVO2 or VIVO and that proxy is set, so callers must treat -1
     * as no reading.
     */
    public int getPhoneTemperature() {
            int temperature = -1;
            switch (mSdkType) {
                case VIVO2:
                    if (this.vivo2Sdk != null) {
                        temperature = this.vivo2Sdk.getTemperature();
                        break;
                    }
                    break;
                case VIVO:
                    if (this.vivoSdk != null) {
                        temperature = this.vivoSdk.getTemperature();
                        break;
                    }
                    break;
                default:
                    break;
            }
            return temperature;
        }

    public String getSdkType() {
            return mSdkType.getName();
        }

    /**
     * initSdk passes this to the config builder as the SDK version code.
     */
    public int getVersionCode() {
            return 17;
        }

    public String getVersionName() {
            return "1.1.7_172";
        }

    public String getVmpNumber() {
            return PerfReporter.getVmpNumber();
        }

    /**
     * Implemented in native code; the callback below passes it 0, 1, 2 or -1.
     */
    public native void nativeChangeSpecialEffects(int i);

    /**
     * Builds a callback that maps the effect modes "HIGH", "MIDDLE" and "LOW" to 0, 1 and 2 for
     * the native method, then runs the full registration with it. compareTo is case-sensitive, so
     * "high" or any other text gives -1, and a null mode throws inside the callback.
     */
    public boolean registerCallBack(Context theContext, String gameName, String openId, String gameVer, String mode) {
            this.gameCallBack = new GCallBack() {
                @Override
                public void changeSpecialEffects(String mode) {
                    if (mode.compareTo("HIGH") == 0) {
                        PerformanceAdjuster.this.nativeChangeSpecialEffects(0);
                    } else if (mode.compareTo("MIDDLE") == 0) {
                        PerformanceAdjuster.this.nativeChangeSpecialEffects(1);
                    } else if (mode.compareTo("LOW") == 0) {
                        PerformanceAdjuster.this.nativeChangeSpecialEffects(2);
                    } else {
                        PerformanceAdjuster.this.nativeChangeSpecialEffects(-1);
                    }
                }
            };
            return registerCallBack(theContext, gameName, openId, gameVer, mode, this.gameCallBack);
        }

    /**
     * Runs setup on a new thread while the caller polls every 100 ms. It returns false only if the
     * config step has not finished in time. In every other case it returns true, including when
     * the worker threw and reset mSdkType to UNKOWN. Once the config step is done, the caller
     * waits for the worker to end with no limit.
     */
    public boolean registerCallBack(final Context context, final String gameName, final String gameOpenId, final String gameVersion, final String mode, final GCallBack callBack) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LogUtil.log("VMPSDK", "run: registerCallBack");
                        PerformanceAdjuster.this.ensureBeaconReady();
                        GameState.setGameName(gameName);
                        GameState.setGameVersion(gameVersion);
                        GameState.setMode(mode);
                        PerfReporter.setOpenId(gameOpenId);
                        PerformanceAdjuster.this.reportSdkConfig(context, callBack);
                        // Marks the config step done; from here on the caller's timeout no longer
                        // applies.
                        PerformanceAdjuster.this.callBackState = 1;
                        if (PerformanceAdjuster.this.fpsStrategyEnabled) {
                            PerformanceAdjuster.this.checkAndSetFpsStrategy();
                            // The callback is handed to GameState only when the FPS strategy is
                            // enabled.
                            GameState.setCallBack(callBack);
                        }
                        if (context != null) {
                            // With scene support on, a failed VIVO2 connect drops the type to
                            // UNKOWN, so the callback registration and later routing skip the
                            // vivo2 proxy.
                            if (PerformanceAdjuster.this.sceneSupported && SdkType.VIVO2 == PerformanceAdjuster.mSdkType && !PerformanceAdjuster.this.vivo2Sdk.connect(context)) {
                                PerformanceAdjuster.mSdkType = SdkType.UNKOWN;
                            }
                            PerformanceAdjuster.this.batteryReceiver = new BatteryInfoReceiver();
                            // The receiver is registered on the caller's context for battery
                            // changes; getBatteryTemperature, PerfReporter and the battery
                            // strategy all read this one receiver.
                            context.registerReceiver(PerformanceAdjuster.this.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                            PerfReporter.setBatteryReceiver(PerformanceAdjuster.this.batteryReceiver);
                        }
                        // GameState receives the type after any downgrade above.
                        GameState.setSdkType(PerformanceAdjuster.mSdkType);
                        ReturnCode result = PerformanceAdjuster.this.registerSdkCallBack(context, callBack);
                        if (result == ReturnCode.VMP_SUCCESS && PerformanceAdjuster.mSdkType == SdkType.VIVO2 && PerformanceAdjuster.this.sceneSupported) {
                            GameDataSender.sendGameMode(GameState.getMode(), PerformanceAdjuster.this.vivo2Sdk);
                        }
                        // The battery strategy is a fallback, set up only when callback
                        // registration did not succeed.
                        if (result != ReturnCode.VMP_SUCCESS && PerformanceAdjuster.this.batteryStrategyEnabled) {
                            LogUtil.log("VMPSDK", "registerCallBack: failed. battery strategy is open.");
                            PerformanceAdjuster.this.setupBatteryStrategy(callBack);
                        }
                        // For that one package name, the report thread is started and paused at
                        // once, and reporting stays off until a match "go" resumes it.
                        if (GameState.getGameName().compareTo("com.tencent.tmgp.nssGame") == 0) {
                            PerformanceAdjuster.this.startReportThread();
                            PerformanceAdjuster.this.suspendReportThread();
                            GameState.setReporting(false);
                        }
                    } catch (Throwable e) {
                        // Any failure during setup leaves the instance routing to no proxy.
                        PerformanceAdjuster.mSdkType = SdkType.UNKOWN;
                        e.printStackTrace();
                        LogUtil.log("VMPSDK", "run: registerCallback exception.");
                    }
                }
            });
            thread.start();
            // count approximates elapsed milliseconds by adding 100 after each sleep.
            int count = 0;
            boolean isRegister = true;
            while (true) {
                if (!thread.isAlive()) {
                    break;
                }
                LogUtil.log("VMPSDK", "registerCallBack: running time is " + count);
                SystemClock.sleep(100);
                // After the 51st sleep count is 5100, the first value above 5000, so a worker that
                // has not passed the config step is interrupted after about 5.1 seconds.
                count += 100;
                // Give up only if the worker has not finished the config step within 5 seconds.
                if (count > 5000 && this.callBackState == 0) {
                    LogUtil.log("VMPSDK", "registerCallBack: running too long, interrupt.");
                    thread.interrupt();
                    mSdkType = SdkType.UNKOWN;
                    isRegister = false;
                    return isRegister;
                }
            }
            LogUtil.log("VMPSDK", "registerCallBack: run over. ");
            return isRegister;
        }

    /**
     * Saves and reports the whole FPS list of a match through GameState; exceptions are logged and
     * swallowed.
     */
    public void sendAllFpsDataInMatch(ArrayList<Float> fpsArray) {
            try {
                LogUtil.log("VMPSDK", "sendAllFpsDataInMatch: ");
                GameState.saveMatchFps(fpsArray);
                GameState.reportMatchFps(fpsArray);
            } catch (Throwable e) {
                LogUtil.log("VMPSDK", "sendAllFpsDataInMatch: exception.");
            }
        }

    /**
     * The key is stored as its decimal text, and a null value becomes the text "null" through
     * String.valueOf; the pair is then forwarded for VIVO2 only.
     */
    public void setDataReport(int key, String value) {
            try {
                GameState.putReportData(String.valueOf(key), String.valueOf(value));
                sendVivoDataReport(key, value);
            } catch (Throwable e) {
                LogUtil.log("VMPSDK", "setDataReport(int , String): exception. ");
            }
        }

    /**
     * Only the "FPS" selector forwards its value, and nothing is recorded in GameState. With no
     * try here, a null selector makes the switch throw to the caller.
     */
    public void setDataReport(String sel, float value) {
            switch (sel) {
                case "FPS":
                    sendFps(String.valueOf(value));
                    return;
                default:
                    return;
            }
        }

    /**
     * Routes named game values. Most are stored as report data, given to PerfReporter and
     * forwarded through sendToManufacturer. MatchState and MapID also drive scene and
     * report-thread handling. Selectors without a case are stored if listed in reportKeys and
     * forwarded if listed in manufacturerKeys. Any exception, including a null selector reaching
     * the switch, is logged and swallowed.
     */
    public void setDataReport(String sel, String value) {
            try {
                // A null value becomes the text "null" here, so the cases below never see null.
                String valueText = String.valueOf(value);
                LogUtil.log("VMPSDK", "key;" + sel + "|value;" + valueText);
                switch (sel) {
                    case "FpsDirty":
                        GameState.setFpsDirty(valueText);
                        sendRoleStatus();
                        break;
                    case "PicQuality":
                        GameState.putReportData(ReportKey.MODEL_LEVEL.getValue(), valueText);
                        PerfReporter.setPicQuality(valueText);
                        sendToManufacturer(ReportKey.MODEL_LEVEL.getValue(), valueText);
                        break;
                    case "HighFrameMode":
                        GameState.putReportData(ReportKey.FPS_TARGET.getValue(), valueText);
                        PerfReporter.setHighFrameMode(valueText);
                        // The raw mode text is stored locally, but the proxy receives the value
                        // produced by convertFpsTarget.
                        sendToManufacturer(ReportKey.FPS_TARGET.getValue(), GameDataSender.convertFpsTarget(valueText));
                        break;
                    case "UserCount":
                        GameState.putReportData(ReportKey.USERS_COUNT.getValue(), valueText);
                        sendToManufacturer(ReportKey.USERS_COUNT.getValue(), valueText);
                        break;
                    case "apmKey":
                        // An apmKey value holds one character per entry of
                        // PerfConfigBuilder.apmKeys, and each character is the value for the key
                        // at the same index; a string of any other length is ignored.
                        if (valueText.length() == PerfConfigBuilder.apmKeys.length) {
                            String manufacturerJson = "{";
                            for (int i = 0; i < valueText.length(); i++) {
                                // For the listed package names, index 2 holds a frame-rate target
                                // code rather than a plain value. It is converted to frames per
                                // second, sent and stored on its own, and kept out of the batch
                                // JSON.
                                if (i == 2 && (GameState.getGameName().compareTo("com.tencent.tmgp.pubgmhd") == 0 || GameState.getGameName().compareTo("com.tencent.tmgp.pubgmhdce") == 0 || GameState.getGameName().compareTo("com.tencent.ig") == 0 || GameState.getGameName().compareTo("com.pubg.krmobile") == 0 || GameState.getGameName().compareTo("com.tencent.tmgp.vmperformance") == 0)) {
                                    String fpsTarget = "";
                                    // The code gives the target: 1 gives 15, 2 gives 20, 3 gives
                                    // 25, 4 gives 30, 5 gives 40 and 6 gives 60, so a value whose
                                    // third character is 4 sends "30". Any other character leaves
                                    // fpsTarget empty, and the empty text is still sent and
                                    // stored.
                                    switch (String.valueOf(valueText.charAt(2))) {
                                        case "1":
                                            fpsTarget = "15";
                                            break;
                                        case "2":
                                            fpsTarget = "20";
                                            break;
                                        case "3":
                                            fpsTarget = "25";
                                            break;
                                        case "4":
                                            fpsTarget = "30";
                                            break;
                                        case "5":
                                            fpsTarget = "40";
                                            break;
                                        case "6":
                                            fpsTarget = "60";
                                            break;
                                    }
                                    sendToManufacturer(ReportKey.FPS_TARGET.getValue(), fpsTarget);
                                    GameState.putReportData(ReportKey.FPS_TARGET.getValue(), fpsTarget);
                                } else {
                                    // Any other index is stored when its key is a report key and
                                    // added to the batch when it is a manufacturer key; a key may
                                    // be both.
                                    String item = PerfConfigBuilder.apmKeys[i];
                                    if (PerfConfigBuilder.reportKeys.contains(item)) {
                                        GameState.putReportData(item, String.valueOf(valueText.charAt(i)));
                                    }
                                    if (PerfConfigBuilder.manufacturerKeys.contains(item)) {
                                        // The JSON object is closed here only when the last
                                        // character belongs to a manufacturer key. Otherwise it is
                                        // closed after the loop, replacing any trailing comma.
                                        if (i != valueText.length() - 1) {
                                            if (mSdkType == SdkType.HUAWEI2) {
                                                manufacturerJson = manufacturerJson + "\"" + mapHuaweiKey(item) + "\":\"" + String.valueOf(valueText.charAt(i)) + "\",";
                                            } else {
                                                manufacturerJson = manufacturerJson + "\"" + item + "\":\"" + String.valueOf(valueText.charAt(i)) + "\",";
                                            }
                                        } else if (mSdkType == SdkType.HUAWEI2) {
                                            manufacturerJson = manufacturerJson + "\"" + mapHuaweiKey(item) + "\":\"" + String.valueOf(valueText.charAt(i)) + "\"}";
                                        } else {
                                            manufacturerJson = manufacturerJson + "\"" + item + "\":\"" + String.valueOf(valueText.charAt(i)) + "\"}";
                                        }
                                    }
                                }
                            }
                            // Suppose keys a and b are manufacturer keys at indexes 0 and 3 of
                            // "1234". The last entry closes the object, giving {"a":"1","b":"4"}.
                            // If only index 0 qualified, the trailing comma in {"a":"1", is
                            // replaced, giving {"a":"1"}. With no qualifying index, the lone "{"
                            // becomes "{}".
                            if (manufacturerJson.endsWith(",")) {
                                manufacturerJson = manufacturerJson.substring(0, manufacturerJson.length() - 1) + "}";
                            } else if (!manufacturerJson.endsWith("}")) {
                                manufacturerJson = manufacturerJson + "}";
                            }
                            // The batch, even "{}", is sent as is, and it still requires scene
                            // support.
                            sendToAllManufacturers(manufacturerJson);
                        }
                        break;
                    case "MapID":
                        // The map id is always given to PerfReporter; only the scene notification
                        // depends on the package name.
                        notifySceneIfNssGame(valueText);
                        PerfReporter.setMapId(valueText);
                        break;
                    case "GPU":
                        PerfReporter.setGpu(valueText);
                        break;
                    case "Resolution":
                        GameState.putReportData(ReportKey.HD_MODEL.getValue(), valueText);
                        PerfReporter.setResolution(valueText);
                        sendToManufacturer(ReportKey.HD_MODEL.getValue(), valueText);
                        break;
                    case "MobileType":
                        PerfReporter.setMobileType(valueText);
                        break;
                    case "DynamicSetting":
                        GameState.setDynamicSetting(valueText);
                        break;
                    case "OpenID":
                        PerfReporter.setOpenId(valueText);
                        break;
                    case "OtherInfo":
                        GameState.putReportData("OtherInfo", valueText);
                        sendOtherInfo(valueText);
                        break;
                    case "MatchState":
                        // The raw state is stored in GameState before dispatch, which may then
                        // resume or pause the report thread.
                        GameState.putReportData("matchState", valueText);
                        GameState.setMatchState(valueText);
                        dispatchSceneData(valueText);
                        break;
                    default:
                        // The two lists are checked independently, so a selector can be both
                        // stored and forwarded.
                        if (PerfConfigBuilder.reportKeys.contains(sel)) {
                            GameState.putReportData(sel, valueText);
                        }
                        if (PerfConfigBuilder.manufacturerKeys.contains(sel)) {
                            LogUtil.log("VMPSDK", "default transToManufacture  key;" + sel + "|value;" + valueText);
                            sendToManufacturer(sel, valueText);
                            break;
                        }
                        break;
                }
            } catch (Throwable e) {
                LogUtil.log("VMPSDK", "setDataReport: exception.");
            }
        }

    /**
     * Pauses a running report thread before recording a per-frame FPS value in GameState and
     * sending it to the proxy.
     */
    public void setFpsDataReport(float fps) {
            LogUtil.log("VMPSDK", "setFpsDataReport: fps: " + fps);
            try {
                if (!isReportThreadIdle()) {
                    LogUtil.log("VMPSDK", "setFpsDataReport: ReportThread is running, suspend it.");
                    suspendReportThread();
                }
                GameState.addFps(fps);
                sendFps(String.valueOf(fps));
            } catch (Throwable e) {
                e.printStackTrace();
                LogUtil.log("VMPSDK", "setFpsDataReport: fps exception.");
            }
        }

    /**
     * Records the FPS with its jank flag and sends it. Unlike the one-argument form, it neither
     * pauses the report thread nor catches exceptions.
     */
    public void setFpsDataReport(float fps, int isJank) {
            GameState.addFpsWithJank(fps, isJank);
            sendFps(String.valueOf(fps));
        }

    /**
     * Passes the interval, in seconds, straight to PerfReporter.
     */
    public void setFpsReportFrequency(int seconds) {
            PerfReporter.setFpsReportFrequency(seconds);
        }

    /**
     * Does nothing unless thread-status support is on. An id of -1 means the calling thread,
     * resolved with Process.myTid. The status is sent for five types and recorded in GameState
     * only after that send returns, so a send that throws leaves nothing recorded.
     */
    public void setThreadStatus(int id, int status) {
            if (this.threadStatusSupported) {
                try {
                    int tid = id;
                    if (id == -1) {
                        tid = android.os.Process.myTid();
                    }
                    LogUtil.log("VMPSDK", "threadid: " + tid);
                    switch (mSdkType) {
                        case VIVO2:
                            GameDataSender.sendThreadStatus(tid, status, this.vivo2Sdk);
                            GameState.recordThreadStatus(tid, status);
                            break;
                        case HUAWEI2:
                            GameDataSender.sendThreadStatus(tid, status, this.huawei2Sdk);
                            GameState.recordThreadStatus(tid, status);
                            break;
                        case XIAOMI:
                            GameDataSender.sendThreadStatus(tid, status, this.xiaomiSdk);
                            GameState.recordThreadStatus(tid, status);
                            break;
                        case OPPO:
                            GameDataSender.sendThreadStatus(tid, status, this.oppoSdk);
                            GameState.recordThreadStatus(tid, status);
                            break;
                        case SAMSUNG2:
                            GameDataSender.sendThreadStatus(tid, status, this.samsung2Sdk);
                            GameState.recordThreadStatus(tid, status);
                            break;
                        default:
                            break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    LogUtil.log("VMPSDK", "setThreadStatus: exception.");
                }
            }
        }

    /**
     * Unregisters the game callback from the selected proxy, reports the result code, and returns
     * true only for VMP_SUCCESS. UNKOWN and types without a case report
     * ERROR_MOBILE_NOT_SUPPORT_SDK and return false. An exception skips the report and returns
     * false.
     */
    public boolean unRegisterCallBack() {
            boolean isUnRegister = false;
            try {
                ReturnCode result = ReturnCode.ERROR_MOBILE_NOT_SUPPORT_SDK;
                switch (mSdkType) {
                    case VIVO2:
                        // As at registration, the older proxy's result replaces the VIVO2 result
                        // when it is available.
                        LogUtil.log("VMPSDK", "unRegisterCallBack: vivo2.");
                        result = this.vivo2Sdk.unregisterCallBack();
                        if (this.vivoSdk.checkAvailable() == ReturnCode.VMP_SUCCESS) {
                            result = this.vivoSdk.unregisterCallBack();
                        }
                        break;
                    case VIVO:
                        LogUtil.log("VMPSDK", "unRegisterCallBack: vivo.");
                        result = this.vivoSdk.unregisterCallBack();
                        break;
                    case HUAWEI2:
                        LogUtil.log("VMPSDK", "unRegisterCallBack: huawei2.");
                        result = this.huawei2Sdk.unregisterCallBack();
                        break;
                    case HUAWEI:
                        LogUtil.log("VMPSDK", "unRegisterCallBack: huawei.");
                        // This proxy's own return value is not read, and success is assumed.
                        this.huaweiSdk.unregisterCallBack();
                        result = ReturnCode.VMP_SUCCESS;
                        break;
                    case SAMSUNG2:
                        LogUtil.log("VMPSDK", "unRegisterCallBack: samsung2.");
                        result = this.samsung2Sdk.unregisterCallBack();
                        break;
                    case SAMSUNG:
                        LogUtil.log("VMPSDK", "unRegisterCallBack: samsung.");
                        result = this.samsungSdk.unregisterCallBack();
                        break;
                    case XIAOMI:
                        LogUtil.log("VMPSDK", "unRegisterCallBack: xiaomi.");
                        result = this.xiaomiSdk.unregisterCallBack();
                        break;
                    case OPPO:
                        LogUtil.log("VMPSDK", "unRegisterCallBack: oppo.");
                        result = this.oppoSdk.unregisterCallBack();
                        break;
                    default:
                        break;
                }
                Map<String, String> callbackConf = new HashMap<>();
                callbackConf.put("result", String.valueOf(result.getCode()));
                GameState.reportUnregisterResult(callbackConf);
                if (ReturnCode.VMP_SUCCESS == result) {
                    isUnRegister = true;
                }
            } catch (Throwable e) {
                LogUtil.log("VMPSDK", "unRegisterCallBack: exception.");
            }
            return isUnRegister;
        }

    /**
     * Maps report keys to the names the HUAWEI2 proxy expects, read through mapHuaweiKey. It is
     * built with double-brace initialisation, which creates an anonymous HashMap subclass, and it
     * is public, static and can be changed by any caller.
     */
    public static HashMap<String,String> mHuaweiKeyMap = new HashMap<String, String>() {
        {
            put(ReportKey.SCENE.getValue(), HuaweiGameKey.SCENEID.getKey());
            put(ReportKey.FPS.getValue(), HuaweiGameKey.FPS.getKey());
            put(ReportKey.ROLE_STATUS.getValue(), HuaweiGameKey.ROLESTATUS.getKey());
            put(ReportKey.NET_LATENCY.getValue(), HuaweiGameKey.NETLATENCY.getKey());
            put(ReportKey.SERVER_IP.getValue(), HuaweiGameKey.SERVERIP.getKey());
            put(ReportKey.FPS_TARGET.getValue(), HuaweiGameKey.TARGETFPS.getKey());
            put(ReportKey.HD_MODEL.getValue(), HuaweiGameKey.RESOLUTION.getKey());
            put(ReportKey.MODEL_LEVEL.getValue(), HuaweiGameKey.PICQUALITY.getKey());
            put(ReportKey.USERS_COUNT.getValue(), HuaweiGameKey.USERCOUNT.getKey());
            put(ReportKey.THREAD_TID.getValue(), HuaweiGameKey.THREADTID.getKey());
            put(ReportKey.BATTERY_TEMP.getValue(), null);
            put(ReportKey.MAIN_VERCODE.getValue(), null);
            put(ReportKey.SUB_VERCODE.getValue(), null);
            put(ReportKey.TIME_STAMP.getValue(), null);
            put(ReportKey.FRAME_MISS.getValue(), null);
            put(ReportKey.EFFECT_LEVEL.getValue(), null);
            put(ReportKey.RECORDING.getValue(), null);
            put(ReportKey.URGENT_SIGNAL.getValue(), null);
        }
    };

    /**
     * Holds the VIVO2 counterpart of the Huawei key map, read through mapVivoKey; several report
     * keys have no counterpart and map to null.
     */
    private static HashMap<String, String> vivoKeyMap = new HashMap<String, String>() {
        {
            put(ReportKey.SCENE.getValue(), VivoGameKey.SCENE.getKey());
            put(ReportKey.FPS.getValue(), VivoGameKey.FPS.getKey());
            put(ReportKey.ROLE_STATUS.getValue(), null);
            put(ReportKey.NET_LATENCY.getValue(), VivoGameKey.NETDELAY.getKey());
            put(ReportKey.SERVER_IP.getValue(), null);
            put(ReportKey.FPS_TARGET.getValue(), null);
            put(ReportKey.HD_MODEL.getValue(), null);
            put(ReportKey.MODEL_LEVEL.getValue(), VivoGameKey.MODELQUALITY.getKey());
            put(ReportKey.EFFECT_LEVEL.getValue(), VivoGameKey.PICQUALITY.getKey());
            put(ReportKey.USERS_COUNT.getValue(), VivoGameKey.VISIBLEPLAYER.getKey());
            put(ReportKey.THREAD_TID.getValue(), VivoGameKey.THREADID.getKey());
            put(ReportKey.BATTERY_TEMP.getValue(), null);
            put(ReportKey.MAIN_VERCODE.getValue(), VivoGameKey.GAMEVERSION.getKey());
            put(ReportKey.SUB_VERCODE.getValue(), null);
            put(ReportKey.TIME_STAMP.getValue(), null);
            put(ReportKey.FRAME_MISS.getValue(), null);
            put(ReportKey.RECORDING.getValue(), null);
            put(ReportKey.URGENT_SIGNAL.getValue(), null);
        }
    };


    /**
     * Returns the mapped key, null for a key mapped to null (for example ROLE_STATUS), or the key
     * itself when it is not in vivoKeyMap.
     */
    String mapVivoKey(String key) {
            if (vivoKeyMap.containsKey(key)) {
                String string = vivoKeyMap.get(key);
                if (string == null) {
                    return null;
                }
                return string;
            }
            return key;
        }

    /**
     * Always records the scene and hands its id to PerfReporter. It sends the scene to the proxy
     * only when scene support is on and the type is one of the five listed. Exceptions are logged
     * and swallowed.
     */
    public void notifyGameSceneToSystem(int sceneId, int sceneType, int sceneLevel, String sceneStartTime) {
            try {
                GameState.recordScene(sceneId, sceneType, sceneLevel, this.sceneSupported);
                PerfReporter.setSceneId(sceneId);
                if (this.sceneSupported) {
                    switch (mSdkType) {
                        case VIVO2:
                            GameDataSender.sendScene(sceneId, sceneType, sceneLevel, sceneStartTime, this.vivo2Sdk);
                            break;
                        case HUAWEI2:
                            GameDataSender.sendScene(sceneId, sceneType, sceneLevel, sceneStartTime, this.huawei2Sdk);
                            break;
                        case XIAOMI:
                            GameDataSender.sendScene(sceneId, sceneType, sceneLevel, sceneStartTime, this.xiaomiSdk);
                            break;
                        case OPPO:
                            GameDataSender.sendScene(sceneId, sceneType, sceneLevel, sceneStartTime, this.oppoSdk);
                            break;
                        case SAMSUNG2:
                            GameDataSender.sendScene(sceneId, sceneType, sceneLevel, sceneStartTime, this.samsung2Sdk);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                LogUtil.log("VMPSDK", "notifyGameSceneToSystem: exception.");
            }
        }

    /**
     * Passes a GScene to VIVO, HUAWEI, SAMSUNG2, SAMSUNG or XIAOMI and returns that proxy's code.
     * Other types, including UNKOWN, return the code of ERROR_MOBILE_NOT_SUPPORT_SDK, and an
     * exception returns -1.
     */
    public int notifyGameScene(GScene scene, int fルール, int fモード) {
            ReturnCode result = ReturnCode.VMP_SUCCESS;
            try {
                switch (mSdkType) {
                    case VIVO:
                        LogUtil.log("VMPSDK", "start to notifyGameScene in vivo sdk.");
                        result = this.vivoSdk.notifyGameScene(scene, fルール, fモード);
                        break;
                    case HUAWEI:
                        LogUtil.log("VMPSDK", "start to notifyGameScene in huawei sdk.");
                        result = this.huaweiSdk.notifyGameScene(scene, fルール, fモード);
                        break;
                    case SAMSUNG2:
                        LogUtil.log("VMPSDK", "start to notifyGameScene in samsung sdk.");
                        result = this.samsung2Sdk.notifyGameScene(scene, fルール, fモード);
                        break;
                    case SAMSUNG:
                        LogUtil.log("VMPSDK", "start to notifyGameScene in samsung sdk.");
                        result = this.samsungSdk.notifyGameScene(scene, fルール, fモード);
                        break;
                    case XIAOMI:
                        LogUtil.log("VMPSDK", "start to notifyGameScene in xiaomi sdk.");
                        result = this.xiaomiSdk.notifyGameScene(scene, fルール, fモード);
                        break;
                    default:
                        result = ReturnCode.ERROR_MOBILE_NOT_SUPPORT_SDK;
                        break;
                }
            } catch (Throwable e) {
                LogUtil.log("VMPSDK", "notifyGameScene: exception.");
                return -1;
            }
            return result.getCode();
        }

}
