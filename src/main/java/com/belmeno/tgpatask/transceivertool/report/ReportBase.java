/*
 * Collects device and app attributes once in init, then stamps them onto each outgoing event,
 * either through Reporter.report (report) or through SimpleReport's blocking HTTP upload
 * (report2SelfServer). The attributes live in static fields shared by both paths, so init must run
 * first or those keys carry null. init also looks up a tdm class by reflection from the base
 * config and caches its instance and methods, which upload2Cos needs for its "tdm-binary" route;
 * its other route PUTs the file over HTTPS to a validated host. Both event paths prefix the name
 * with "ENQ_" and let caller parameters overwrite the common keys.
 */
package com.belmeno.tgpatask.transceivertool.report;

import android.os.Build;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReportBase {
    private static final ReportBase ourInstance = new ReportBase();
    /**
     * Object returned by the tdm class's static getInstance; null until init finds that class, and
     * upload2Cos refuses the tdm route while it is null.
     */
    Object sTDMInstance;
    Method sMethodReportDataToTDMMap;
    Method sMethodReportDataToTDMBin;
    Method sMethodReportDataToBeacon;
    Method sMethodReportDataRealTimeToTDMMap;
    boolean mIsBeaconAvailable = false;
    /**
     * Set true only after init resolved the reflective methods and getTDMUID returned more than
     * three characters; gates the tdm-binary upload.
     */
    boolean mIsTdmAvailable = false;

    /**
     * Static so the static report method can read them; each is filled by init (model only by the
     * tdm lookup or setModel) and is null before that.
     */
    static String executeScene;

    static String model;

    static String manufacturer;

    static String xid;

    static String openId;

    static String mobileType;

    static String sdkVersion;

    static String appid;

    static String osVersion;

    static String osType;

    static String isRoot;

    private ReportBase() {
    }

    public static ReportBase getInstance() {
        return ourInstance;
    }

    /**
     * Builds a fresh map per call from the common attributes, the current network fields, a
     * yyyyMMddHHmmss local timestamp and the fixed sdk_type and sdk_tag, then adds parames; putAll
     * runs last, so a caller key such as "model" replaces the common value. The event name gets
     * the prefix, e.g. "start" is sent as "ENQ_start".
     */
    public static void report(String event, HashMap<String, String> parames) {
        HashMap<String, String> toReportMap = new HashMap<String, String>();

        // Created per call because SimpleDateFormat is not thread-safe; Locale.ENGLISH keeps the
        // digits ASCII.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        toReportMap.put("sdk_version", ReportBase.sdkVersion);
        toReportMap.put("game_version", String.valueOf(AppUtil.getAPPVersionName()));
        toReportMap.put("game_code", String.valueOf(AppUtil.getAPPVersionCode()));
        toReportMap.put("appid", ReportBase.appid);

        toReportMap.put("manufacturer", ReportBase.manufacturer);
        toReportMap.put("model", ReportBase.model);
        toReportMap.put("mobile_type", ReportBase.mobileType);
        toReportMap.put("open_id", ReportBase.openId);
        toReportMap.put("xid", ReportBase.xid);

        toReportMap.put("executeScene", ReportBase.executeScene);

        toReportMap.put("os_type", ReportBase.osType);
        toReportMap.put("os_version", ReportBase.osVersion);

        toReportMap.put("is_root", ReportBase.isRoot);

        // Read from TransceiverManager at send time rather than cached in init, so they reflect
        // the current network state.
        toReportMap.put("netprottype", TransceiverManager.getInstance().netprottype);
        toReportMap.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);

        toReportMap.put("event_time", simpleDateFormat.format(new Date()));
        toReportMap.put("sdk_type","task");
        toReportMap.put("sdk_tag","Android");
        toReportMap.putAll(parames);
        event = "ENQ_" + event;
        Reporter.report(event,toReportMap);
    }

    @SuppressWarnings("unused")
    public  String getModel() {
        return ReportBase.model;
    }

    /**
     * Copies identity from TransceiverManager and device facts from Build and DeviceInfoUtil into
     * the statics, storing booleans as "true" or "false" strings. TransceiverManager's appid,
     * openid, xid, scene and base config must already be set, since they are read only here and
     * not refreshed later.
     */
    public void init(){
        ReportBase.appid = TransceiverManager.getInstance().appid;
        ReportBase.openId = TransceiverManager.getInstance().openid;
        ReportBase.xid = TransceiverManager.getInstance().xid;
        ReportBase.executeScene = TransceiverManager.getInstance().scene;
        ReportBase.mobileType = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        ReportBase.osType = "android";
        ReportBase.osVersion = Build.VERSION.RELEASE;
        ReportBase.manufacturer = Build.MANUFACTURER;

        ReportBase.sdkVersion = "1.3.6.1";

        ReportBase.isRoot = String.valueOf(DeviceInfoUtil.isRooted());


        LogUtil.debug("ENQ code version is %s, feature: %s, oversea: %s", "1.3.6.1", Boolean.FALSE, Boolean.TRUE);

        // try to init data report.
        String tdmPackage = null;

        Class tdmClass = null;
        // A missing or unloadable class name is logged and leaves every tdm field null, so event
        // reporting still works but the tdm upload route reports unavailable.
        try {
            tdmPackage = TransceiverManager.getInstance().getBaseConfig().getTdmPackage();
            tdmClass = Class.forName(tdmPackage);
        } catch (Exception e) {
            LogUtil.w(ConfigConsts.LOG_TAG, "can not find the newest data report component version!");
            tdmClass = null;
        }

        if (tdmClass != null) {
            try {
                this.sTDMInstance = tdmClass.getMethod("getInstance").invoke(null);
                this.sMethodReportDataToTDMMap =  tdmClass.getMethod("reportEvent", int.class, String.class, Map.class);
                // Looked up in its own try so that a component lacking this method leaves only
                // this field null without aborting the other lookups.
                try {
                    this.sMethodReportDataRealTimeToTDMMap =  tdmClass.getMethod("realTimeReportEvent", int.class, String.class, Map.class, boolean.class);
                } catch (Throwable throwable){
                    LogUtil.d(ConfigConsts.LOG_TAG, "tdm real time report api is not available.");
                }
                this.sMethodReportDataToTDMBin =  tdmClass.getMethod("reportBinary", new Class[] {
                        int.class, String.class, byte[].class, int.class
                });

                // Any exception from these reflective calls lands in the outer catch; because
                // mIsTdmAvailable is set only after every lookup succeeded, a failure leaves it
                // false.
                String tdmUid = (String) tdmClass.getMethod("getTDMUID").invoke(sTDMInstance);
                LogUtil.d(ConfigConsts.LOG_TAG, "tdmUid is " + tdmUid);
                // A uid of three characters or fewer counts as not ready; only a longer one
                // enables tdm and reads the device model from the public value field of the
                // returned info object.
                if (tdmUid != null && tdmUid.length() > 3) {
                    LogUtil.d(ConfigConsts.LOG_TAG, "tdm is avaiable.");
                    mIsTdmAvailable = true;

                    Object imeiObj = tdmClass.getMethod("getStringDeviceInfo", String.class).invoke(sTDMInstance, "Model");
                    model = (String)imeiObj.getClass().getField("value").get(imeiObj);
                } else {
                    LogUtil.d(ConfigConsts.LOG_TAG, "tdm is not available.");
                }

            } catch (Throwable ee) {
                ee.printStackTrace();
                LogUtil.e(ConfigConsts.LOG_TAG, "check tdm method exception. ");
            }
        }
    }

    /**
     * Same common fields as report, but the timestamp key is report_time and sdk_type and sdk_tag
     * are left to the SimpleReport envelope. SimpleReport.reportDataRealTime runs on the calling
     * thread and can sleep for 50 seconds in total when the server keeps failing, so this call
     * should stay off the main thread.
     */
    public void report2SelfServer(String event, HashMap<String,String> parames){
        HashMap<String, String> toReportMap = new HashMap<String, String>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.ENGLISH);
        toReportMap.put("report_time",simpleDateFormat.format(new Date()));
        toReportMap.put("sdk_version", ReportBase.sdkVersion);
        toReportMap.put("game_version", String.valueOf(AppUtil.getAPPVersionName()));
        toReportMap.put("game_code", String.valueOf(AppUtil.getAPPVersionCode()));
        toReportMap.put("appid", ReportBase.appid);

        toReportMap.put("manufacturer", ReportBase.manufacturer);
        toReportMap.put("model", ReportBase.model);
        toReportMap.put("mobile_type", ReportBase.mobileType);
        toReportMap.put("open_id", ReportBase.openId);
        toReportMap.put("xid", ReportBase.xid);

        toReportMap.put("executeScene", ReportBase.executeScene);

        toReportMap.put("os_type", ReportBase.osType);
        toReportMap.put("os_version", ReportBase.osVersion);

        toReportMap.put("is_root", ReportBase.isRoot);

        toReportMap.put("netprottype", TransceiverManager.getInstance().netprottype);
        toReportMap.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);

        toReportMap.putAll(parames);
        String newEventName = "ENQ_" + event;
        SimpleReport.reportDataRealTime(newEventName,toReportMap);
    }

    /**
     * Writes the shared static, so it changes model for every later report; a later init that
     * finds tdm available overwrites it.
     */
    public void setModel(String model){
        ReportBase.model = model;
    }

    /**
     * Picks the route by reportMethod, compared case-insensitively, and returns an ErrorCode key;
     * reportMethod must be non-null. cosPath and cosAuth are only used on the cos-put route, and
     * any other method string returns ERROR_REPORTER_METHOD_UNSUPPORT.
     */
    public int upload2Cos(String localPath, String remoteName, String cosPath, String cosAuth, String reportMethod){
        if(reportMethod.compareToIgnoreCase("tdm-binary") == 0){
            if(mIsTdmAvailable == true && this.sTDMInstance != null && sMethodReportDataToTDMBin != null){
                try{
                    // The whole file is read into memory; the local copy is deleted only after
                    // invoke returns, so on an exception the file stays on disk.
                    byte[] binaryData = FileUtil.file2ByteArray(localPath);

                    sMethodReportDataToTDMBin.invoke(sTDMInstance, 0x00004E2E, remoteName, binaryData, binaryData.length);

                    LogUtil.d(ConfigConsts.LOG_TAG, "upload file by tdm, ok ");
                    FileUtil.deleteFile(localPath);
                    return ErrorCode.SUCCESS.getKey();
                }
                catch(Exception e){
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("upload file by tdm, exception:%s",e.toString()));
                    return ErrorCode.ERROR_REPORTER_EXE_FAIL.getKey();
                }
            }
            else{
                LogUtil.d(ConfigConsts.LOG_TAG, "upload file by tdm, reporter unAvail ");
                return ErrorCode.ERROR_REPORTER_UNAVAIL.getKey();
            }
        }
        else if (reportMethod.compareToIgnoreCase("cos-put") == 0){
            // Host checks in order: at least 10 characters, starts with transceivertool, ends with
            // the configured domain, exactly five dot-separated labels, first label ends with the
            // configured qcloud appid, second label equals cos. E.g.
            // transceivertool-APPID.cos.REGION.example.com passes when the domain is example.com
            // and the appid is APPID; any failure returns ERROR_PARAM_TASK_INVALID before the file
            // is touched.
            if(cosPath == null || cosPath.length()<10) {
                LogUtil.e(ConfigConsts.LOG_TAG, "uplod file by cos-put, host==null||host.length()<10");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            if(cosPath.startsWith("transceivertool") == false || cosPath.endsWith(TransceiverManager.getInstance().getBaseConfig().getCosDefaultDomain()) == false){
                LogUtil.e(ConfigConsts.LOG_TAG, "uplod file by cos-put, parse COS_DEFAULT_BUCKET or COS_DEFAULT_DOMAIN failed");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            String[] cosPathArray = cosPath.split("\\.");
            if(cosPathArray.length != 5){
                LogUtil.e(ConfigConsts.LOG_TAG, "uplod file by cos-put, parse hostArray length failed:" + cosPathArray.length);
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            if(cosPathArray[0].endsWith(TransceiverManager.getInstance().getBaseConfig().getQcloudAppid()) == false || cosPathArray[1].compareToIgnoreCase("cos")!=0 ) {
                LogUtil.e(ConfigConsts.LOG_TAG, "uplod file by cos-put, parse COS_DEFAULT_APPID or cos failed");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            String cosUrl = String.format("https://%s/%s",cosPath, remoteName);
            HttpUtil httpUtil = new HttpUtil();
            // Both timeouts are in milliseconds, 3 seconds each.
            httpUtil.setmReadTimeout(3000);
            httpUtil.setmConnectTimeout(3000);
            int ret = httpUtil.putFile(cosUrl,cosAuth,localPath);
            // Deleted whatever the PUT result, so a failed upload cannot be retried from this
            // file.
            FileUtil.deleteFile(localPath);
            // putFile returns 0 when there is no response; 200 is the only success, and any other
            // status is mapped to ERROR_AUTH_COS.
            if(ret == 0){
                LogUtil.d(ConfigConsts.LOG_TAG, "upload file by cos-put, http resp is null ");
                return ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            }
            else if(ret == 200){
                LogUtil.d(ConfigConsts.LOG_TAG, "upload file by cos-put, ok ");
                return ErrorCode.SUCCESS.getKey();
            }
            else{
                LogUtil.e(ConfigConsts.LOG_TAG, "upload file by cos-put, Remote cosServer response:cos auth fail");
                return ErrorCode.ERROR_AUTH_COS.getKey();
            }
        }
        else{
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("unSupport uploadMethod:%s",reportMethod));
            return ErrorCode.ERROR_REPORTER_METHOD_UNSUPPORT.getKey();
        }
    }
}
