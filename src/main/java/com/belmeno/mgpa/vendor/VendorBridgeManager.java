/*
 * Finds a working channel to a device-vendor service and routes game and system data through it.
 * Static entry points build an ordered list of bridge types, by default from the lowercase
 * manufacturer string, turn each into a bridge object linked through nextBridge, and start the
 * check from an empty head bridge. One shared callback stores each bridge reported as connected in
 * the volatile static field, forwards connection events to the caller's listener, and parses
 * vendor-reported unique id and support data into the VendorState singleton. Later calls such as
 * updateGameInfo, getSystemData and isSSPAvailable delegate to the stored bridge, and log and
 * return null, false or a placeholder while none is set.
 */
package com.belmeno.mgpa.vendor;

import android.content.Context;
import android.text.TextUtils;

import com.belmeno.mgpa.vendor.utils.AppUtil;
import com.belmeno.mgpa.vendor.utils.ConfigUtil;
import com.belmeno.mgpa.vendor.utils.LogUtil;
import com.belmeno.mgpa.vendor.utils.OSUtil;
import com.belmeno.mgpa.vendor.utils.BridgeCheckCallback;
import com.belmeno.mgpa.vendor.utils.VendorBridgeBase;
import com.belmeno.mgpa.vendor.utils.StandardBinderV1Bridge;
import com.belmeno.mgpa.vendor.utils.StandardBinderV2Bridge;
import com.belmeno.mgpa.vendor.utils.TgpaBinderInternationalBridge;
import com.belmeno.mgpa.vendor.utils.VivoBinderBridge;
import com.belmeno.mgpa.vendor.utils.VivoKogBinderBridge;
import com.belmeno.mgpa.vendor.utils.VivoSocketBridge;
import com.belmeno.mgpa.vendor.utils.KogSocketBridge;
import com.belmeno.mgpa.vendor.utils.VendorState;
import com.belmeno.mgpa.vendor.utils.SocketBridge;
import com.belmeno.mgpa.vendor.utils.VendorSupportInfo;
import com.belmeno.mgpa.vendor.utils.OppoCosaBridge;
import com.belmeno.mgpa.vendor.utils.OppoBridge;
import com.belmeno.mgpa.vendor.utils.SamsungInternationalBridge;
import com.belmeno.mgpa.vendor.utils.XiaomiBridge;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class VendorBridgeManager {
    private static final String TAG = "VendorBridge";

    /**
     * Keys accepted by setConfigData; any other int passed there is silently ignored.
     */
    public static final int CONFIG_KEY_VIVO_PERMISSION_CODE = 1;
    public static final int CONFIG_KEY_VIVO_GAME_FLAGS = 2;

    /**
     * Null means no bridge is connected yet. It is written only in the success callback, under the
     * class lock, and read without a lock elsewhere, so volatile makes the latest write visible to
     * those readers. Once it is set, checkAvailableVendorBridge returns early.
     */
    private static volatile IVendorBridge sAvailableVendorBridge;

    /**
     * Strings that map to VendorKey.UNKNOWN return null without consulting any bridge, so
     * default_value is not returned in that case.
     */
    public static String getSystemData(String key, String default_value){
        VendorKey vendorKey = VendorKey.getVendorKey(key);
        if (vendorKey == VendorKey.UNKNOWN){
            LogUtil.debug("don't support this vendor key to get system data! key: %s", key);
            return null;
        }
        return getSystemData(vendorKey, default_value);
    }

    /**
     * Creates a new bridge object on every call, so each check run links its own instances. Types
     * with no case here, such as TGPABINDER_COMMON from the default list or NONE, log an error and
     * yield null, which the chain-building loop skips.
     */
    private static VendorBridgeBase getVendorBridge(VendorBridgeType type){
        switch (type){
            case STANDARD_BINDER_V1:
                return new StandardBinderV1Bridge();
            case SOCKET:
                return new SocketBridge();
            case KOGSOCKET:
                return new KogSocketBridge();
            case XIAOMI:
                return new XiaomiBridge();
            case OPPO:
                return new OppoBridge();
            case OPPO_COSA:
                return new OppoCosaBridge();
            case VIVO_SOCKET:
                return new VivoSocketBridge();
            case VIVO_BINDER:
                return new VivoBinderBridge();
            case VIVO_KOG_BINDER:
                return new VivoKogBinderBridge();
            case TGPABINDER_INTERNATIONAL:
                return new TgpaBinderInternationalBridge();
            case STANDARD_BINDER_V2:
                return new StandardBinderV2Bridge();
            case SAMSUNG_INTERNATIONAL:
                return new SamsungInternationalBridge();
            default:
                LogUtil.error("vendor bridge get instance failed, no bridge type is found, ple check the config!");
                return null;
        }
    }

    /**
     * The four generic binder types always come first, then manufacturer-specific types, then one
     * final type. For an unrecognised manufacturer the list is TGPABINDER_INTERNATIONAL,
     * TGPABINDER_COMMON, STANDARD_BINDER_V2, STANDARD_BINDER_V1, SOCKET. OSUtil.getManufacturer
     * must not return null, or toLowerCase throws.
     */
    private static ArrayList<VendorBridgeType> getDefaultBridgeTypeList(){
        String manufacturer = OSUtil.getManufacturer().toLowerCase();
        VendorBridgeType type;
        ArrayList<VendorBridgeType> defaultList = new ArrayList<>();
        defaultList.add(VendorBridgeType.TGPABINDER_INTERNATIONAL);//国际版兼容tgpa binder
        defaultList.add(VendorBridgeType.TGPABINDER_COMMON);
        defaultList.add(VendorBridgeType.STANDARD_BINDER_V2);
        defaultList.add(VendorBridgeType.STANDARD_BINDER_V1);

        // Matching uses the lowercased string, so case differences in the reported manufacturer do
        // not matter; each case group may append extra types and chooses the single type added
        // last.
        switch(manufacturer){
            case "xiaomi":
            case "blackshark":
                defaultList.add(VendorBridgeType.XIAOMI);
                type = VendorBridgeType.SOCKET;
                break;
            case "oppo":
            case "oneplus":
            case "realme":
                defaultList.add(VendorBridgeType.OPPO_COSA);
                defaultList.add(VendorBridgeType.OPPO);
                type = VendorBridgeType.KOGSOCKET;
                break;
            case "vivo":
                defaultList.add(VendorBridgeType.VIVO_SOCKET);
                defaultList.add(VendorBridgeType.VIVO_KOG_BINDER);
                type = VendorBridgeType.VIVO_BINDER;
                break;
            case "samsung":
                type = VendorBridgeType.SAMSUNG_INTERNATIONAL;
                break;
            default:
                type = VendorBridgeType.SOCKET;
        }
        // For the group that sets type directly without appending extras, this line adds the only
        // manufacturer-specific entry.
        defaultList.add(type);
        return defaultList;
    }

    /**
     * Returns false until a STRATEGY_SUPPORT update has been parsed with a non-empty scene list;
     * contains compares the boxed int by value.
     */
    public static boolean isSceneSupported(int scene){
        VendorState state = VendorState.getInstance();
        VendorSupportInfo info = state.supportInfo;
        if (info != null){
            if (info.sceneList != null){
                return info.sceneList.contains(scene);
            }
        }
        return false;
    }

    /**
     * Same rule as isSceneSupported, but for the parsed strategy list.
     */
    public static boolean isStrategySupported(VendorStrategy strategy){
        VendorState state = VendorState.getInstance();
        VendorSupportInfo info = state.supportInfo;
        if (info != null){
            if (info.strategyList != null){
                return info.strategyList.contains(strategy);
            }
        }
        return false;
    }

    /**
     * Builds the default list before any of the overload's checks run, so the manufacturer is read
     * even when a bridge is already connected.
     */
    public static void checkAvailableVendorBridge(Context context, ServerConnectionListener connectionListener){
        VendorBridgeManager.checkAvailableVendorBridge(context, getDefaultBridgeTypeList(), connectionListener);
    }

    public static void checkAvailableVendorBridge(Context context, ArrayList<VendorBridgeType> bridgeTypeList, ServerConnectionListener connectionListener){
        // When a bridge is already stored, the listener gets no callback at all.
        if (getAvailableVendorBridgeAdapter() != null){
            LogUtil.debug("vendor bridge is connected, needn't check again! bridge type: %s", getAvailableVendorBridgeType().getName());
            return;
        }

        if(context == null){
            LogUtil.error("the context for check vendor bridge should not be null!");
            return;
        }

        // Runs before the listener check, so AppUtil is initialised even when the call then aborts
        // for a null listener.
        AppUtil.init(context);

        if (connectionListener == null){
            LogUtil.error("the listener should not be null!");
            return;
        }
        // A null or empty list ends the call with no fallback list and no listener callback.
        if (bridgeTypeList == null || bridgeTypeList.size() == 0){
            LogUtil.print("vendor bridge list is null or empty, use local default to check!");
            return;
        }
        // A single callback instance is shared by every bridge in the chain, so all of them report
        // into the same listener and static field.
        BridgeCheckCallback connectionCallback = new BridgeCheckCallback() {
            @Override
            public void onConnectSuccess(IVendorBridge bridgeAdapter) {
                LogUtil.print("vendor bridge check success! type: " + bridgeAdapter.getBridgeType().getName());
                // The field is assigned before the listener is notified, so
                // getAvailableVendorBridgeType inside the listener already returns the new
                // bridge's type.
                synchronized (VendorBridgeManager.class){
                    sAvailableVendorBridge = bridgeAdapter;
                }
                connectionListener.onConnectSuccess(getAvailableVendorBridgeType());
            }

            @Override
            public void onConnectFinished() {
                connectionListener.onConnectFinished();
            }

            @Override
            public void onConnectionBroken(IVendorBridge brokenBridgeAdapter) {
                LogUtil.debug("vendor bridge is broken! type: %s", brokenBridgeAdapter.getBridgeType().getName());
                connectionListener.onConnectionBroken();
            }

            @Override
            public void onConnectFail(IVendorBridge bridgeAdapter) {
                LogUtil.debug("vendor bridge check failed! type: %s", bridgeAdapter.getBridgeType().getName());
                connectionListener.onConnectFail();
            }

            @Override
            public void onUpdatePhoneInfo(String systemParamId, String systemParamData) {
                connectionListener.onUpdatePhoneInfo(systemParamId, systemParamData);
                LogUtil.debug("the callback key is not definition, key: %s, value: %s", systemParamId, systemParamData);
            }

            @Override
            public void onUpdatePhoneInfo(VendorKey key, String value) {
                switch (key){
                    case UNIQUE_ID:
                        // An empty id keeps any previously cached uniqueId rather than clearing
                        // it.
                        if (TextUtils.isEmpty(value)){
                            LogUtil.error("the vendor unique id is empty, ple check!");
                            break;
                        }
                        VendorState.getInstance().uniqueId = value;
                        break;
                    case STRATEGY_SUPPORT:
                        VendorState state = VendorState.getInstance();
                        if (TextUtils.isEmpty(value)){
                            LogUtil.debug("the vendor strategy get null, maybe device is not support!");
                            break;
                        }
                        try{
                            LogUtil.debug("the vendor strategy json: %s", value);
                            // If this constructor throws, supportInfo is left as it was; otherwise
                            // the next line replaces it, dropping lists from any earlier update.
                            JSONObject jsonObject = new JSONObject(value);
                            state.supportInfo = new VendorSupportInfo();
                            String strategybind_all = "";
                            // SupportFunc takes precedence; the STRATEGY_SUPPORT key string is
                            // read only when SupportFunc is absent.
                            if (jsonObject.has("SupportFunc")){
                                strategybind_all = jsonObject.optString("SupportFunc");
                            }else if (jsonObject.has(VendorKey.STRATEGY_SUPPORT.getKeyStr())){
                                strategybind_all = jsonObject.optString(VendorKey.STRATEGY_SUPPORT.getKeyStr());
                            }
                            if (!TextUtils.isEmpty(strategybind_all)){
                                // A JSON array value comes back from optString in its text form,
                                // so the brackets are stripped first. For example "[1,3,x]"
                                // becomes "1,3,x" and is split into three items; any item
                                // getStrategy maps to NOT_FOUND is dropped.
                                if (strategybind_all.contains("[") && strategybind_all.contains("]")){
                                    strategybind_all = strategybind_all.replace("[", "").replace("]", "");
                                }
                                VendorSupportInfo info = state.supportInfo;
                                for (String item : strategybind_all.split(",")){
                                    VendorStrategy strategy = VendorStrategy.getStrategy(item);
                                    if (strategy != VendorStrategy.NOT_FOUND){
                                        // The list is created lazily, so it stays null when no
                                        // item maps to a known strategy, and isStrategySupported
                                        // then returns false.
                                        if (info.strategyList == null){
                                            info.strategyList = new ArrayList<>();
                                        }
                                        info.strategyList.add(strategy);
                                    }
                                }
                            }
                            String sceneList = "";
                            if (jsonObject.has("SupportScene")){
                                sceneList = jsonObject.optString("SupportScene");
                            }else if (jsonObject.has(VendorKey.SCENE_SUPPORT.getKeyStr())){
                                sceneList = jsonObject.optString(VendorKey.SCENE_SUPPORT.getKeyStr());
                            }
                            if (!TextUtils.isEmpty(sceneList)){
                                VendorSupportInfo info = state.supportInfo;
                                for (String item : sceneList.split(",")){
                                    try{
                                        // parseInt does not trim, so "2,5,a" gives scenes 2 and 5,
                                        // while "2, 5" gives only 2 because " 5" throws and is
                                        // skipped like "a".
                                        int scene = Integer.parseInt(item);
                                        if (info.sceneList == null){
                                            info.sceneList = new ArrayList<>();
                                        }
                                        info.sceneList.add(scene);
                                    }catch (Exception e){
                                        // entries that are not numbers are skipped
                                    }
                                }
                            }
                            // This break leaves the switch, not just the try, so a supported
                            // device skips the log below; both paths still reach the block check
                            // after the switch.
                            if (jsonObject.optInt("IsSupport", 0) == 1){
                                break;
                            }
                            LogUtil.debug("this vendor device don't support any strategy!");
                        }catch (Exception e){
                            LogUtil.error("the vendor strategy json parse exception!");
                        }
                        break;
                }
                // Applies to every key, including the two handled above, so blocked keys update
                // VendorState but never reach the app listener.
                if (key.block()){
                    LogUtil.debug("this vendor data shouldn't send to app, key: %d", key.getKey());
                    return;
                }
                connectionListener.onUpdatePhoneInfo(key, value);
            }
        };

        // The head is a plain base object with no callback; real bridges are linked after it in
        // the same order as bridgeTypeList, so list order sets chain order.
        VendorBridgeBase headAdapter = new VendorBridgeBase(), bridgeAdapter;
        VendorBridgeBase currentAdapter = headAdapter;
        for(VendorBridgeType bridgeType : bridgeTypeList){
            bridgeAdapter = getVendorBridge(bridgeType);
            if (bridgeAdapter != null){
                bridgeAdapter.callback = connectionCallback;
                currentAdapter.nextBridge = bridgeAdapter;
                currentAdapter = bridgeAdapter;
            }
        }
        // Starts the check from the head. Results reach connectionListener only through the
        // callback above, not through a return value.
        headAdapter.checkVendorServer();
    }

    public static IVendorBridge getAvailableVendorBridgeAdapter(){
        return sAvailableVendorBridge;
    }

    public static void setConfigData(int key, String value) {
        switch (key){
            case CONFIG_KEY_VIVO_PERMISSION_CODE:
                ConfigUtil.setVivoPermissionCode(value);
                break;
            case CONFIG_KEY_VIVO_GAME_FLAGS:
                ConfigUtil.setVivoGameFlags(value);
                break;
            default:
                break;
        }
    }

    public static void setProxyUtils(IVendorBridge.LogTool logTool, IVendorBridge.OSTool osTool){
        LogUtil.setProxy(logTool);
        OSUtil.setProxy(osTool);
    }

    /**
     * Returns NONE instead of null when no bridge is stored, so callers can log or compare the
     * name without a null check.
     */
    public static VendorBridgeType getAvailableVendorBridgeType(){
        if (sAvailableVendorBridge == null){
            return VendorBridgeType.NONE;
        }
        return sAvailableVendorBridge.getBridgeType();
    }

    public static void updateGameInfo(GameKey key, String value){
        // Converts the enum to its int key and uses the int overload.
        updateGameInfo(key.getKey(), value);
    }

    /**
     * Without a connected bridge the update is dropped after a debug log; nothing is queued for a
     * later connection.
     */
    public static void updateGameInfo(int key, String value) {
        if (getAvailableVendorBridgeAdapter() != null){
            getAvailableVendorBridgeAdapter().updateGameInfo(key, value);
        }else{
            LogUtil.debug("no vendor bridge is available!");
        }
    }

    /**
     * An empty map returns without logging; the map must be non-null, since size() is called
     * first.
     */
    public static void updateGameInfo(HashMap<Integer, String> gameInfos) {
        if (gameInfos.size() <= 0){
            return;
        }
        if (getAvailableVendorBridgeAdapter() != null){
            getAvailableVendorBridgeAdapter().updateGameInfo(gameInfos);
        }else{
            LogUtil.debug("no vendor bridge is available!");
        }
    }

    /**
     * Sends a single entry through the bridge's SSP path; with no bridge it is logged and dropped.
     */
    public static void updateGameInfoToSSP(int key, String value){
        if (getAvailableVendorBridgeAdapter() != null){
            getAvailableVendorBridgeAdapter().updateGameInfoToSSP(key, value);
        }else{
            LogUtil.debug("no vendor bridge is available!");
        }
    }

    /**
     * Same empty-map and no-bridge handling as updateGameInfo, but through the bridge's SSP
     * method.
     */
    public static void updateGameInfoToSSP(HashMap<Integer, String> gameInfos) {
        if (gameInfos.size() <= 0){
            return;
        }
        if (getAvailableVendorBridgeAdapter() != null){
            getAvailableVendorBridgeAdapter().updateGameInfoToSSP(gameInfos);
        }else{
            LogUtil.debug("no vendor bridge is available!");
        }
    }

    /**
     * False when no bridge is connected; otherwise the bridge's own answer.
     */
    public static boolean isSSPAvailable() {
        if (getAvailableVendorBridgeAdapter() != null){
            return getAvailableVendorBridgeAdapter().isSSPAvailable();
        }else{
            LogUtil.debug("no vendor bridge is available!");
            return false;
        }
    }

    /**
     * UNIQUE_ID is answered from the id cached in VendorState when present; otherwise, like every
     * other key, it is asked of the bridge.
     */
    public static String getSystemData(VendorKey vendorKey, String default_value) {
        switch (vendorKey){
            case UNIQUE_ID:
                String unique_id = VendorState.getInstance().uniqueId;
                if (unique_id == null){
                    unique_id = null;
                }
                if (unique_id != null){
                    return unique_id;
                }
                break;
            default:
                break;
        }
        // default_value is passed only to the bridge; with no bridge connected the result is null,
        // not default_value.
        if (getAvailableVendorBridgeAdapter() != null){
            return getAvailableVendorBridgeAdapter().getSystemData(vendorKey, default_value);
        }else{
            LogUtil.debug("no vendor bridge is available!");
            return null;
        }
    }

    /**
     * Returns the literal "ERROR" rather than null when no bridge is connected, so callers must
     * compare against that string.
     */
    public static String getSSPHardwareData() {
        if (getAvailableVendorBridgeAdapter() != null){
            return getAvailableVendorBridgeAdapter().getSSPHardwareData();
        }else{
            LogUtil.debug("no vendor bridge is available!");
            return "ERROR";
        }
    }
}
