/*
 * Singleton entry point that stores identity, host and context, loads a control config from a
 * local file or over HTTPS, and uses that config's switches to gate a background task worker, QoS
 * requests and local monitoring. init or initByXid lead into initBase, which must run first:
 * start() and the detection calls check the stored context and give up without it. start() runs a
 * worker thread that repeatedly takes the first pending task from a shared, lock-guarded list, and
 * stop() ends that loop. Detection calls check their arguments, return a code at once and measure
 * on new threads, handing results to a NetworkInfoCallback and sending a "detect" report. startQos
 * and stopQos talk to a QoS server and QosService, and push JSON state through the registered
 * VmpCallback.
 */
package com.belmeno.tgpatask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.autotask.AutoInitTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.SceneID;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.BaseConfig;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.json.NetworkInfoParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.local.IpInfoQuery;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskFactory;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfo;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfoCallback;
import com.belmeno.tgpatask.transceivertool.local.PingMonitor;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.AppUtil;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LocationUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;
import com.belmeno.tgpatask.transceivertool.util.StringUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several entry points that touch taskList, signalPipeCallback or the configs are synchronized on
 * this single instance; detection, QoS and cloud-control work runs on fresh threads that read the
 * shared fields without taking that lock.
 */
public class TransceiverManager {

    /**
     * Filled by initBase from a non-empty openid argument and sent as open_id in the cloud-control
     * request; initByXid passes it empty, so an earlier openid is kept.
     */
    public String openid = "";
    /**
     * getVersion() and the init log use their own literal of the same value rather than reading
     * this field.
     */
    public String version = "1.3.6.1";
    public String appid = "";
    /**
     * Only set from an xid of at least 32 characters; a shorter xid is dropped without any error.
     */
    public String xid = "";

    /**
     * netprottype and netaccesstype are rewritten together by refreshNetworkInfo(); startQos()
     * only goes on when netaccesstype is "4G" or "5G".
     */
    public String netprottype = "";
    public String netaccesstype = "";
    public String localDns4 = null;
    public String localDns6 = null;
    public String localIp4 = null;
    public String localIp6 = null;
    public String randomUrl = null;

    /**
     * Set by initBase; while it is null, the detection methods return ERROR_DATA_INIT_INVALID and
     * start() refuses to run.
     */
    private Context mContext = null;

    /**
     * Created lazily by startLocalMonitor and set back to null by stopLocalMonitor, so at most one
     * monitor is held at a time.
     */
    private PingMonitor pingMonitorInstance = null;

    /**
     * Fallback host for detectNetDelayInfo when the caller passes no IPs; it is resolved through
     * DNS and must be at least 5 characters long, so the empty value set by the constructor makes
     * that path fail until it is assigned.
     */
    public String rttDomain = null;

    /**
     * Overwritten with the caller's session id by each delay-detection thread as it starts.
     */
    public String rttEventId = "";

    /**
     * Raised by cancelDetectNetDelayInfo and cleared at the start of every detectNetDelayInfo
     * call; only that method's worker loop polls it.
     */
    private boolean isDetectDelayCancelFlag = false;

    private final String tag = ConfigConsts.LOG_TAG;


    /**
     * Guarded by the instance lock in addTaskList, snapshotTaskList and getUnExecuteTaskNum; the
     * worker thread iterates over snapshots rather than over this list.
     */
    private ArrayList<TNetCommandTask> taskList = new ArrayList<>();

    // 最后一次查询任务配置的时间
    public long lastQueryTaskCloudTime = 0;

    /**
     * Receives notifySystemInfo results from startQos and stopQos and is the default callback for
     * localTaskApi and localTaskTapd; registerCallback replaces it.
     */
    public VmpCallback signalPipeCallback = null;

    /**
     * The task-worker thread; start() creates a new one only when this is null or the previous
     * thread is no longer alive.
     */
    private Thread mThread = null;

    /**
     * Loop condition of the worker; set to true just before a new worker starts, and to false by
     * stop() or by a failed start.
     */
    private boolean runningFlag = false;

    /**
     * Handed to each new AutoInitTask and reported as initMethod; updateScene and both init paths
     * overwrite it.
     */
    public String scene = SceneID.START.getSceneID();

    /**
     * Holds the host used to build every HTTPS URL here; initBase sets it from a non-empty url,
     * and setTaskConfig can reparse it.
     */
    private BaseConfig baseConfig = new BaseConfig();

    /**
     * Filled by parseCloudConfig; its switches gate start(), stop(), startQos, stopQos and
     * startLocalMonitor.
     */
    private ControlConfig controlConfig = new ControlConfig();

    /**
     * Set once initInnerModule has run so that later init calls skip it; volatile so that other
     * threads see the change.
     */
    private volatile boolean hasInitInnerModule = false;

    /**
     * Private, so getInstance() is the only way to obtain the manager.
     */
    private TransceiverManager() {
        rttDomain = "";
    }

    /**
     * Holder idiom: the JVM runs this class's initializer on the first getInstance() call, so
     * INSTANCE is created lazily and exactly once.
     */
    private static class TaskManagerInstance {
        private static final TransceiverManager INSTANCE = new TransceiverManager();
    }

    /**
     * 异步拉取云控配置
     */
    private void getCloudControl() {
        // Needs the context from initBase for the package name and package info used in the
        // request.
        if (mContext == null) {
            return;
        }
        // SDK已可用时不再向云端拉取
        if (controlConfig.getSDKAvailable()) {
            return;
        }
        // Network I/O runs on a named background thread; any failure, including a missing package
        // info, is only printed and leaves controlConfig unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.i(ConfigConsts.LOG_TAG, "get tgpacloud by http");
                    HttpUtil httpUtil = new HttpUtil();
                    // Three-second connect and read timeouts bound how long a slow server can hold
                    // this thread.
                    httpUtil.setmConnectTimeout(3 * 1000);
                    httpUtil.setmReadTimeout(3 * 1000);
                    final String pkgName = mContext.getPackageName();
                    final String manufacturer = Build.MANUFACTURER;
                    final String model = ReportBase.getInstance().getModel();
                    final String osVersion = Build.VERSION.RELEASE;
                    final int osSdk = Build.VERSION.SDK_INT;
                    final String brand = Build.BRAND;
                    final String pkgVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
                    final String device = Build.DEVICE;
                    final String open_id = openid;
                    // Built from whatever host baseConfig holds at this moment; initBase sets the
                    // host before initInnerModule can reach this method.
                    String url = String.format("https://%s/%s", getBaseConfig().getHost(), "cloudctrl/cloud_ctrl");
                    // Values are joined into the form body with & and = as they are; sdk_type and
                    // plat_type are fixed.
                    String param = "sdk_type=task&plat_type=Android&pkg_name=" + pkgName + "&manufacturer=" + manufacturer +
                            "&model=" + model + "&os_version=" + osVersion + "&os_sdk=" + osSdk + "&brand=" + brand +
                            "&pkg_version=" + pkgVersion + "&device=" + device + "&open_id=" + open_id;
                    String controlRes = httpUtil.postForm(url, param);

                    // Shares parseCloudConfig with the local-file path, so both sources accept
                    // plain or encrypted JSON.
                    parseCloudConfig(controlRes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "tranceiverControl").start();
    }

    public static TransceiverManager getInstance() {
        return TaskManagerInstance.INSTANCE;
    }

    /**
     * Returns a copy made under the lock, so the worker can loop over it while addTaskList changes
     * the real list; tasks added meanwhile appear in the next snapshot.
     */
    private synchronized ArrayList<TNetCommandTask> snapshotTaskList() {
        return new ArrayList<>(taskList);
    }

    private synchronized int getUnExecuteTaskNum() {

        int unexecuteTaskNum = 0;

        for (TNetCommandTask task : taskList) {
            if (task.status == TaskStatus.TODO.getKey() ||
                    task.status == TaskStatus.DOING.getKey() ||
                    task.status == TaskStatus.REDO.getKey()) {
                unexecuteTaskNum++;
            }
        }

        return unexecuteTaskNum;
    }

    /**
     * Writes one fixed key and value into a private shared-preferences file on a background
     * thread; without the context from initBase it only logs and returns.
     */
    private void initBuglyShareInfo() {

        if (getAppContext() == null) {
            LogUtil.i(tag, "please init first");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // 设置bugly共享信息
                    SharedPreferences.Editor editor = getAppContext().getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE).edit();
                    editor.putString("YOUR_BUGLY_APP_ID", "1.3.6.1");
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so this thread does not wait for the disk.
                    editor.apply();
                    LogUtil.i(tag, "write bugly shared info ok");
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(tag, "write bugly shared info err");
                }
            }
        }, "transceiverBuglyShared").start();
    }


    /**
     * Runs at most once per process under the instance lock: it starts the report, task-cache and
     * thread-pool singletons, then loads the control config from a local file if one exists, and
     * otherwise asks the cloud asynchronously.
     */
    private synchronized void initInnerModule() {

        if (hasInitInnerModule) {
            LogUtil.d(tag, "inner module has been inited, don't repeat!");
            return;
        }

        ReportBase.getInstance().init();

        TaskCacheManager.getInstance().init();

        // 初始化线程池
        ThreadPoolManager.getInstance().init();

        // 尝试读取本地配置文件，格式同云控下发配置
        String fullPath = String.format("%s/%s", FileUtil.getExFileDir(mContext), ConfigConsts.CLOUDCONTROLFILE);

        // A local file takes priority and suppresses the cloud request entirely; an exception
        // while reading or parsing it is swallowed, which leaves the defaults in place with no
        // cloud fetch.
        if (FileUtil.checkFileExsits(fullPath)) {
            try {
                LogUtil.i(ConfigConsts.LOG_TAG, "get tgpacloud config by local file success.");
                String controlRes = FileUtil.getStringFromFile(fullPath);
                parseCloudConfig(controlRes);
            } catch (Exception e) {
            }
        } else {
            // The fetch is asynchronous, so the task-switch check later in initBase sees only what
            // controlConfig held before the reply arrives.
            getCloudControl();
        }

        // Set even when config loading failed, so a second init never retries the load.
        hasInitInnerModule = true;
    }

    /**
     * Accepts plain JSON, or else a Base64 AES payload decrypted with the key from the native
     * library; a null result after decryption only produces a log line.
     */
    private void parseCloudConfig(String controlRes) {
        if (!StringUtil.isJSONValid(controlRes)) {
            controlRes = AESUtil.decryptFromBase64(controlRes, NativeManager.getInstance().getKey());
        }

        if (controlRes != null) {
            LogUtil.i(tag, String.format("controlRes=%s", controlRes));
            JSONObject res = null;
            try {
                // A JSON syntax error is caught here, and the switch checks below then read
                // whatever controlConfig already held.
                res = new JSONObject(controlRes);
                if (controlConfig.parseJson(res)) {
                    LogUtil.i(tag, "parse control config ok");
                } else {
                    LogUtil.i(tag, "parse control config fail");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only logs; starting tasks is left to initBase and start().
            if (controlConfig.getTaskAvailable()) {
                LogUtil.i(tag, "start enq task");
            }

            // 清掉之前的qoslist
            if (controlConfig.getQosAvailable()) {
                LogUtil.i(tag, "clear qos record");
                // Each successful parse that has QoS enabled drops all QoS history in QosService,
                // including records made under an earlier config.
                QosService.getInstance().clearHistoryQos();
            }
        } else {
            LogUtil.i(ConfigConsts.LOG_TAG, "controlRes is null");
        }
    }

    /**
     * Called at the start of each worker thread. It replaces the whole list with one fresh
     * AutoInitTask only when no task is pending, the list holds at most 100 entries and at least
     * 10 s have passed since lastQueryTaskCloudTime; otherwise the list is left as it is.
     */
    private void rebuildTaskList() {

        // 判断任务列表情况
        int unexecuteTaskNum = getUnExecuteTaskNum();

        if (unexecuteTaskNum > 0) {
            LogUtil.d(tag, String.format(Locale.ENGLISH, "failed, unexecuteTaskNum(%d) is not 0", unexecuteTaskNum));
            return;
        }

        if (taskList.size() > 100) {
            LogUtil.d(tag, String.format(Locale.ENGLISH, "failed, tasklist size(%d) is too long", taskList.size()));
            return;
        }

        // Example: lastQueryTaskCloudTime 50000 and now 55000 give 60000 > 55000, so the rebuild
        // is refused; from now 60000 on it goes ahead. With the default of 0, any current
        // wall-clock time passes.
        long curUctTime = System.currentTimeMillis();

        // 限制查询云控的频率
        if (lastQueryTaskCloudTime + 10000 > curUctTime) {
            LogUtil.d(tag, String.format(Locale.ENGLISH, "failed, query too frequently; last is %d, current is %d, min is %d",
                    lastQueryTaskCloudTime,
                    curUctTime,
                    10000));
            return;
        }

        HashMap<String, String> param = new HashMap<>();
        // The new task carries the current scene, so calling updateScene before start() changes
        // what it is built with.
        taskList.clear();
        taskList.add(new AutoInitTask("sdk", 0, "sdk", param, scene));

        LogUtil.i(tag, "success");
    }

    // 新增任务列表
    public synchronized void addTaskList(int flag, TNetCommandTask task) {
        // flag -1 appends; a positive flag inserts at that index and shifts later tasks, and
        // throws IndexOutOfBoundsException if the index is beyond the size; 0 and other negative
        // values add nothing.
        if (flag == -1) {
            taskList.add(task);
        } else if (flag > 0) {
            taskList.add(flag, task);
        }
    }

    // 发起带宽探测，并将探测结果通过NetworkInfoCallback回调给上层
    // 注意，当前版本只能设置一个IP！！！！
    public int detectBandwidthInfo(final NetworkInfoParam networkInfoParam, final NetworkInfoCallback networkInfoCallback) {

        // The checks run on the caller's thread and return their error codes; the measurement runs
        // on a new thread, and this method returns SUCCESS before any result exists.
        if (mContext == null) {
            LogUtil.e(tag, "[TransceiverManager.detectNetBandwidthInfo]please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // 满足iplist在1-1的限定
        if (networkInfoParam.getIps().size() != 1) {
            LogUtil.e(tag, "[TransceiverManager.detectNetBandwidthInfo]ip list must be 1");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // Duration is in milliseconds: 1 through 30000 pass, while 0 or 30001 return
        // ERROR_PARAM_TASK_INVALID.
        if ((networkInfoParam.getDuration() > 30 * 1000) || (networkInfoParam.getDuration() < 1)) {
            LogUtil.e(tag, "[TransceiverManager.detectBandwidthInfo]duration must between 1-30000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each run gets a fresh UUID as its event id; the client fields are fixed to IPv4
                // with an empty address, and method is always http here.
                HashMap<String, String> detectResult = new HashMap<>();
                detectResult.put("event_id", CosSigUtil.getUUID());
                detectResult.put("event_type", "detect");
                detectResult.put("client_type", "INET4");
                detectResult.put("client_iptype", "4");
                detectResult.put("client_addr", "");
                detectResult.put("network_type", NetUtil.getNetworkState(getAppContext()));
                detectResult.put("size", String.valueOf(networkInfoParam.getSize()));
                detectResult.put("count", String.valueOf(networkInfoParam.getCount()));
                detectResult.put("duration", String.valueOf(networkInfoParam.getDuration()));
                detectResult.put("method", "http");

                long startReportTs = System.currentTimeMillis();
                int eventCode = ErrorCode.SUCCESS.getKey();

                // 默认的回调给上层的结果
                JSONObject callbackResult = new JSONObject();
                JSONObject dataResult = new JSONObject();
                try {
                    // A pre-filled success result with bandwidth 0.0 means that a failure before
                    // the measurement still yields a well-formed callback payload; the catch below
                    // overwrites result and message.
                    callbackResult.put("result", true);
                    callbackResult.put("message", "OK");
                    dataResult.put("bandwidth", 0.0);
                    callbackResult.put("data", dataResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.e(tag, "[TransceiverManager.detectBandwidthInfo]generate callbackResult error:" + e.toString());
                }

                try {
                    // 添加NetworkInfo的检测指定，完成后返回的结果需要cb出去

                    NetworkInfo networkInfo = new NetworkInfo(networkInfoParam.getIps().get(0),
                            networkInfoParam.getSize(),
                            networkInfoParam.getCount(),
                            networkInfoParam.getDuration(),
                            networkInfoParam.getSotimeout());

                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[TransceiverManager.detectBandwidthInfo]start bandwidth detect %s", networkInfo.getIp()));

                    // The measurement is time-boxed: sleep for duration plus 50 ms, stop, then
                    // wait 50 ms more before reading. Example: a duration of 5000 holds this
                    // thread for about 5100 ms.
                    networkInfo.startBandwidthDetect();
                    SystemClock.sleep(networkInfoParam.getDuration() + 50);

                    networkInfo.stopBandwidthDetect();
                    SystemClock.sleep(50);

                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[TransceiverManager.detectBandwidthInfo]start get result of bandwidth detect %s", networkInfo.getIp()));

                    // 根据结果生成回复给上层的结果
                    dataResult.put("bandwidth", networkInfo.getAvgBandwidth());

                    // 补充上报结果
                    detectResult.put("detail", String.valueOf(networkInfo.getAvgBandwidth()));
                    detectResult.put("result", String.valueOf(networkInfo.getAvgBandwidth()));

                } catch (Exception e) {
                    // Any exception sets eventCode to ERROR_STATUS_UNSUPPORT; the callback still
                    // fires, with result false and the exception text as the message.
                    eventCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag, "[TransceiverManager.detectBandwidthInfo]detect bandwidth error:" + e.toString());
                    try {
                        callbackResult.put("result", false);
                        callbackResult.put("message", "detect error:" + e.toString());
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                }

                // 将结果回调给上层
                if (networkInfoCallback != null) {
                    // The callback runs on this worker thread, not on the thread that called
                    // detectBandwidthInfo.
                    networkInfoCallback.notifyBandwidth(callbackResult.toString());
                } else {
                    LogUtil.i(tag, "[TransceiverManager.detectBandwidthInfo]networkInfoCallback is null,ip:" + networkInfoParam.getIps().toString());
                }

                // 上报结果
                long endReportTs = System.currentTimeMillis();
                detectResult.put("event_code", String.valueOf(eventCode));

                // Wall-clock ms from just before the measurement to after the callback, so a slow
                // callback makes this number larger.
                detectResult.put("event_total_time", String.valueOf(endReportTs - startReportTs));
                ReportBase.report("detect", detectResult);

            }
        }).start();

        return ErrorCode.SUCCESS.getKey();
    }

    // 发起一个或多个网络包探测，并将探测结果通过NetworkInfoCallback回调给上层
    public int detectDelayAndPkgLossInfo(final NetworkInfoParam inputParam, final NetworkInfoCallback networkInfoCallback) {

        // Same split as detectBandwidthInfo: the checks run here, the work runs on a new thread,
        // and SUCCESS is returned at once.
        if (mContext == null) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        LogUtil.i(tag, String.format("[TransceiverManager.detectDelayAndPkgLossInfo]localSessionID is %s", inputParam.getLocalSessionId()));

        // 用传入的参数构建一个新的参数实例
        final NetworkInfoParam networkInfoParam = new NetworkInfoParam.Builder()
                .count(inputParam.getCount())
                .size(inputParam.getSize())
                .sotimeout(inputParam.getSotimeout())
                .waittime(inputParam.getWaittime())
                .localSessionId(inputParam.getLocalSessionId())
                .duration(inputParam.getDuration())
                .ips(inputParam.getIps())
                .build();

        // Checks run on the copy built above: 1 to 50 IPs, size 32 to 1000, count 0 to 20000 and
        // sotimeout 1 to 1500; waittime is copied but not checked in this method.
        if ((networkInfoParam.getIps().size() > 50) || (networkInfoParam.getIps().size() == 0)) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]ip list must between 1-50");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if ((networkInfoParam.getSize() > 1000 || networkInfoParam.getSize() < 32)) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]pkg size must between 32-1000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if ((networkInfoParam.getCount() > 20000 || networkInfoParam.getCount() < 0)) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]pkg count must between 0-20000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if ((networkInfoParam.getSotimeout() > 1500 || networkInfoParam.getSotimeout() < 1)) {
            LogUtil.e(tag, "[TransceiverManager.detectDelayAndPkgLossInfo]sotime must between 1-1500");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // 默认先打开两项功能
        NetworkInfo.icmpAvailable = true;

        // Both are static flags on NetworkInfo, so setting them here also affects later
        // NetworkInfo objects, including those made by detectNetDelayInfo.
        NetworkInfo.lossDetectAvailable = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> detectResult = new HashMap<>();
                // The caller's session id becomes the event id and is also published to
                // rttEventId.
                String evId = networkInfoParam.getLocalSessionId();
                TransceiverManager.getInstance().rttEventId = evId;
                detectResult.put("event_id", evId);
                detectResult.put("event_type", "detect");
                detectResult.put("client_type", "INET4");
                detectResult.put("client_iptype", "4");
                detectResult.put("client_addr", "");
                detectResult.put("network_type", NetUtil.getNetworkState(getAppContext()));
                detectResult.put("size", String.valueOf(networkInfoParam.getSize()));
                detectResult.put("count", String.valueOf(networkInfoParam.getCount()));
                detectResult.put("duration", String.valueOf(networkInfoParam.getDuration()));
                detectResult.put("sotimeout", String.valueOf(networkInfoParam.getSotimeout()));
                detectResult.put("method", "udp");
                // Since icmpAvailable was just set to true, method is reported as icmp unless
                // another thread has cleared the flag in between.
                if (NetworkInfo.icmpAvailable) {
                    detectResult.put("method", "icmp");
                }

                ArrayList<NetworkInfo> networkInfoList = new ArrayList<>();

                long startReportTs = System.currentTimeMillis();
                int eventCode = ErrorCode.SUCCESS.getKey();

                try {
                    // Every probe is started before any waiting, so the probes run side by side.
                    for (String ip : networkInfoParam.getIps()) {
                        NetworkInfo networkInfo = new NetworkInfo(ip, networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                        networkInfo.startDelayDetect();
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectDelayAndPkgLossInfo]startDetect " + ip);
                        networkInfoList.add(networkInfo);
                    }

                    // Polls every 20 ms for up to count*1000 rounds. Example: count 10 allows
                    // 10000 rounds, about 200 s; count 0 skips polling, and the callback gets
                    // probes that have only just started.
                    for (int count = 0; count < networkInfoParam.getCount() * 1000; count++) {

                        // Counting stops at the first unfinished probe, so finishDetectNum equals
                        // the list size only when every probe is done.
                        int finishDetectNum = 0;
                        for (NetworkInfo networkInfo : networkInfoList) {
                            if (!networkInfo.isFinishDetect()) {
                                break;
                            } else {
                                finishDetectNum++;
                            }
                        }

                        if (finishDetectNum == networkInfoList.size()) {
                            break;
                        }

                        SystemClock.sleep(20);
                    }

                    // 将结果回调给上层
                    if (networkInfoCallback != null) {
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectDelayAndPkgLossInfo] task is done, do callback nomal");
                        // The callback receives the live NetworkInfo objects; if polling ran out,
                        // some of them may still be measuring.
                        networkInfoCallback.notifyDelayInfo(networkInfoList);
                    } else {
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectDelayAndPkgLossInfo] no callback");
                    }
                } catch (Exception e) {
                    eventCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag, "[TransceiverManager.detectDelayAndPkgLossInfo] enq control listener func:false");
                }

                long endReportTs = System.currentTimeMillis();

                // 执行结束，需要上报event CGI
                try {

                    // 从基站信息中取cid和dbm放到上报结果中
                    String cid = BaseStationManager.getInstance().getBaseStation().get("cid");
                    String dbm = BaseStationManager.getInstance().getBaseStation().get("dbm");

                    // cid and dbm come from the BaseStationManager map; an exception while reading
                    // it leaves these four fields out, and the report is still sent.
                    detectResult.put("cid", cid);
                    detectResult.put("dbm", dbm);
                    detectResult.put("wifi", "");
                    detectResult.put("lbs", "");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // detail and result stay empty in this method's report; only detectNetDelayInfo
                // fills them.
                detectResult.put("detail", "");
                detectResult.put("result", "");
                detectResult.put("event_code", String.valueOf(eventCode));

                detectResult.put("event_total_time", String.valueOf(endReportTs - startReportTs));


                LogUtil.i("ENQSDK", String.format("[TransceiverManager.detectDelayAndPkgLossInfo]detectResult:%s", detectResult.toString()));
                ReportBase.report("detect", detectResult);
            }
        }).start();
        return ErrorCode.SUCCESS.getKey();
    }

    // 发起一个或多个网络包探测，并将探测结果通过NetworkInfoCallback回调给上层
    public int detectNetDelayInfo(final NetworkInfoParam inputParam, final NetworkInfoCallback networkInfoCallback) {

        // Works like detectDelayAndPkgLossInfo, but adds a DNS fallback for the host, a waittime
        // limit, cancellation and per-probe detail in the report.
        if (mContext == null) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo]localSessionID is %s", inputParam.getLocalSessionId()));

        ArrayList<String> iplist = new ArrayList<>();

        if (inputParam.getIps() == null || inputParam.getIps().size() == 0) {
            LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo]use inner url to start detect");
            // An rttDomain shorter than 5 characters, including the initial empty string, counts
            // as unset.
            if (rttDomain == null || rttDomain.length() < 5) {
                LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]please set rttDomain first");
                return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            } else {
                try {
                    LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo]use inner url to start detect:%s", rttDomain));
                    // Blocking DNS lookup on the caller's thread; an UnknownHostException is only
                    // printed and leaves iplist empty, so the size check below returns
                    // ERROR_PARAM_TASK_INVALID.
                    InetAddress[] addressArray = InetAddress.getAllByName(rttDomain);
                    if (addressArray != null) {
                        LogUtil.i(tag, String.format("[TransceiverManager.detectNetDelayInfo]getAllByName size is %d", addressArray.length));
                        for (InetAddress addr : addressArray) {
                            iplist.add(addr.getHostAddress());
                        }
                    } else {
                        LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo]getAllByName size is null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            iplist = inputParam.getIps();
        }

        // 用传入的参数构建一个新的参数实例
        final NetworkInfoParam networkInfoParam = new NetworkInfoParam.Builder()
                .count(inputParam.getCount())
                .size(inputParam.getSize())
                .sotimeout(inputParam.getSotimeout())
                .waittime(inputParam.getWaittime())
                .localSessionId(inputParam.getLocalSessionId())
                .duration(inputParam.getDuration())
                .ips(iplist)
                .build();

        // Both IP sources must give 1 to 50 addresses; for example, a domain resolving to 60
        // addresses is rejected here.
        if ((networkInfoParam.getIps().size() > 50) || (networkInfoParam.getIps().size() == 0)) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]ip list must between 1-50");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if ((networkInfoParam.getSize() > 1000 || networkInfoParam.getSize() < 32)) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]pkg size must between 32-1000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if ((networkInfoParam.getCount() > 20000 || networkInfoParam.getCount() < 0)) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]pkg count must between 0-20000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // waittime is in ms, must lie between 2000 and 100000, and bounds the polling loop below.
        if ((networkInfoParam.getWaittime() > 100000 || networkInfoParam.getWaittime() < 2000)) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]waittime must between 2000-100000");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        if ((networkInfoParam.getSotimeout() > 1500 || networkInfoParam.getSotimeout() < 1)) {
            LogUtil.e(tag, "[TransceiverManager.detectNetDelayInfo]sotime must between 1-1500");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        // Reset before the worker starts, so a cancel issued before this call has no effect on the
        // new run.
        this.isDetectDelayCancelFlag = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> detectResult = new HashMap<>();
                String evId = networkInfoParam.getLocalSessionId();
                TransceiverManager.getInstance().rttEventId = evId;
                detectResult.put("event_id", evId);
                detectResult.put("event_type", "detect");
                detectResult.put("client_type", "INET4");
                detectResult.put("client_iptype", "4");
                detectResult.put("client_addr", "");
                detectResult.put("network_type", NetUtil.getNetworkState(getAppContext()));
                detectResult.put("size", String.valueOf(networkInfoParam.getSize()));
                detectResult.put("count", String.valueOf(networkInfoParam.getCount()));
                detectResult.put("duration", String.valueOf(networkInfoParam.getDuration()));
                detectResult.put("sotimeout", String.valueOf(networkInfoParam.getSotimeout()));
                detectResult.put("method", "udp");
                if (NetworkInfo.icmpAvailable) {
                    detectResult.put("method", "icmp");
                }

                ArrayList<NetworkInfo> networkInfoList = new ArrayList<>();

                ArrayList<String> detailList = new ArrayList<>();

                StringBuilder detailBuilder = new StringBuilder();

                long startReportTs = System.currentTimeMillis();
                int eventCode = ErrorCode.SUCCESS.getKey();
                try {
                    for (String ip : networkInfoParam.getIps()) {
                        NetworkInfo networkInfo = new NetworkInfo(ip, networkInfoParam.getSize(), networkInfoParam.getCount(), networkInfoParam.getDuration(), networkInfoParam.getSotimeout());
                        networkInfo.startDelayDetect();
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo]startDetect " + ip);
                        networkInfoList.add(networkInfo);
                    }

                    // Up to count*100 rounds of 20 ms each, capped further by waittime. Example:
                    // count 10 allows 1000 rounds (about 20 s), but a waittime of 5000 ends
                    // polling once 4800 ms have passed.
                    for (int count = 0; count < networkInfoParam.getCount() * 100; count++) {

                        // 能对外提供停止任务
                        if (isDetectDelayCancelFlag) {
                            LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task");
                            // On cancel, every probe is stopped and the thread returns, skipping
                            // both the callback and the report.
                            for (NetworkInfo info : networkInfoList) {
                                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[TransceiverManager.detectNetDelayInfo] someone is to cancel this task, to stop delay detect %s", info.getIp()));
                                info.stopDelayDetect();
                            }
                            return;
                        }

                        // 超过设置的waittime时，停止所有探测，并以当前结果回调给上层
                        if (System.currentTimeMillis() - startReportTs + 200 >= networkInfoParam.getWaittime()) {
                            // Uses a 200 ms margin: polling stops once elapsed + 200 >= waittime,
                            // so a waittime of 2000 stops it at 1800 ms elapsed.
                            for (NetworkInfo info : networkInfoList) {
                                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[TransceiverManager.detectNetDelayInfo] beyond waittime, to stop delay detect %s", info.getIp()));
                                info.stopDelayDetect();
                            }

                            // Even on timeout the caller gets the partial results: the loop
                            // breaks and control falls through to the normal callback below.
                            LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo] beyond waittime,must stop and quit this task");
                            break;
                        }

                        int finishDetectNum = 0;
                        for (NetworkInfo networkInfo : networkInfoList) {
                            if (!networkInfo.isFinishDetect()) {
                                break;
                            } else {
                                finishDetectNum++;
                            }
                        }

                        if (finishDetectNum == networkInfoList.size()) {
                            break;
                        }

                        SystemClock.sleep(20);
                    }

                    // A cancel raised after the last poll also skips the callback and the report.
                    if (isDetectDelayCancelFlag) {
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo] detect task has been canceled, must stop and quit this task");
                        return;
                    }

                    // 将结果回调给上层
                    if (networkInfoCallback != null) {
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo] task is done, do callback nomal");
                        networkInfoCallback.notifyDelayInfo(networkInfoList);
                    } else {
                        LogUtil.i(ConfigConsts.LOG_TAG, "[TransceiverManager.detectNetDelayInfo] no callback");
                    }

                    // Results are gathered after the callback; client_addr keeps the last probe
                    // whose client IP is longer than 7 characters, and stays empty if there is
                    // none.
                    for (NetworkInfo info : networkInfoList) {
                        detailList.add(info.generateResult());
                        if (info.getClientIp().length() > 7) {
                            detectResult.put("client_addr", info.getClientIp());
                        }
                        LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] client_addr:" + info.getClientIp());
                        detailBuilder.append(info.generateDetail());
                    }

                } catch (Exception e) {
                    eventCode = ErrorCode.ERROR_STATUS_UNSUPPORT.getKey();
                    LogUtil.i(tag, "[TransceiverManager.detectNetDelayInfo] enq control listener func:false");
                }

                long endReportTs = System.currentTimeMillis();
                // 执行结束，需要上报event CGI
                try {
                    // cid and dbm are always empty in this method's report.
                    String cid = "";
                    String dbm = "";
                    detectResult.put("cid", cid);
                    detectResult.put("dbm", dbm);
                    detectResult.put("wifi", "");
                    detectResult.put("lbs", "");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                detectResult.put("detail", detailBuilder.toString());
                // result is the list's toString, for example "[r1, r2]" for two probes, while
                // detail joins the probes' details with no separator.
                detectResult.put("result", detailList.toString());
                detectResult.put("event_code", String.valueOf(eventCode));

                detectResult.put("event_total_time", String.valueOf(endReportTs - startReportTs));


                LogUtil.i("ENQSDK", String.format("[detectNetDelayInfo]detectResult:%s", detectResult.toString()));
                ReportBase.report("detect", detectResult);
            }
        }).start();
        return ErrorCode.SUCCESS.getKey();
    }

    // 停止正在进行的detectNetDelayInfo探测：不回调，也不上报
    public void cancelDetectNetDelayInfo() {
        // Only raises the flag; the worker notices it at its next 20 ms poll or after the loop
        // ends.
        this.isDetectDelayCancelFlag = true;
    }

    public void enableDebugMode() {
        // Lowest log level, so every LogUtil call is printed; initBase also turns it on when the
        // debug log file exists.
        LogUtil.setLevel(Log.VERBOSE);
    }

    public Context getAppContext() {
        return mContext;
    }

    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    public String getVersion() {
        return "1.3.6.1";
    }

    public int getVersionCode() {
        return 136;
    }

    /**
     * 初始化
     *
     * @param openid 本次传递的openid
     * @param url    本次传递的Url
     * @param ctx    上下文
     */
    public synchronized void init(String openid, String url, Context ctx) {

        // openid, url and ctx are all required here, unlike initBase, where url may be empty; the
        // scene is MAIN_UI and xid is passed empty.
        if (TextUtils.isEmpty(openid)) {
            Log.e(this.tag, "userid is null!");
            return;
        }
        if (TextUtils.isEmpty(url)) {
            Log.e(this.tag, "domain is null!");
            return;
        }
        if (ctx == null) {
            Log.e(this.tag, "context is null!");
            return;
        }

        initBase(openid, "", url, ctx, SceneID.MAIN_UI.getSceneID());
    }


    /**
     * Not synchronized itself, though init and initByXid call it under the lock. It validates the
     * input, stores identity, host and context, runs one-time module setup, seeds the task list,
     * starts the worker as the task switch allows, then reports an init event.
     */
    public void initBase(String openidOrXid, String xid, String url, Context ctx, String scene) {

        if (TextUtils.isEmpty(openidOrXid) && TextUtils.isEmpty(xid)) {
            Log.e(this.tag, "userid is null!");
            return;
        }
        if (ctx == null) {
            Log.e(this.tag, "context is null!");
            return;
        }
        // An empty url keeps the current host; a url of 1 or 2 characters is rejected.
        if (!TextUtils.isEmpty(url) && url.length() < 3) {
            Log.e(this.tag, "domain is invalid!");
            return;
        }

        // xid长度合法时才使用
        if (!TextUtils.isEmpty(xid) && xid.length() >= 32) {
            this.xid = xid;
        }

        // 如果不为空就覆盖
        if (!TextUtils.isEmpty(openidOrXid)) {
            this.openid = openidOrXid;
        }

        // url不为空时才设置host
        if (!TextUtils.isEmpty(url)) {
            baseConfig.setHost(url);
        }

        // The context is stored before initInnerModule, which reads the files directory and the
        // package name through it.
        mContext = ctx;

        AppUtil.init(ctx);

        // 优先使用传递进来的方式
        this.scene = scene;

        appid = mContext.getPackageName();

        // If this log file exists under the app's external files directory, verbose logging is
        // turned on for this run.
        String file = String.format("%s/TGPA/Log/%s", FileUtil.getExFileDir(mContext), "vmpdebug.log");
        // 如果有文件打开调试模式
        if (LogUtil.checkDebugLogFile(file)) {
            Log.d(tag, "found log file. logfile path: " + file);
            enableDebugMode();
        }

        // 初始化内部模块并加载云控配置
        initInnerModule();

        // Seeds one AutoInitTask only when the list is empty, since start() refuses to run with an
        // empty list; the worker's rebuildTaskList may later replace it.
        if (taskList.size() == 0) {
            HashMap<String, String> param = new HashMap<>();
            addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", param, this.scene));
        }

        // 根据云控配置决定是否以及何时启动任务
        if (controlConfig != null && controlConfig.getTaskAvailable()) {

            // delay is in seconds: 5 schedules start() 5000 ms later on a Timer thread, 0 calls it
            // now on this thread, and a negative value leaves starting to a later caller.
            int delay = controlConfig.getDelayStartTime();
            if (delay > 0) {
                // Each call makes a new Timer; any Throwable thrown by start() on its thread is
                // swallowed.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            LogUtil.debug("init task will exe after %d seconds", delay);
                            start();
                        } catch (Throwable ignored) {
                        }
                    }
                }, delay * 1000L);

            } else if (delay == 0) {
                start();
            } else {
                // 进入大厅才开始launch
                LogUtil.debug("init task will exe after from login to lobby.");
            }
        }

        LogUtil.i(this.tag, String.format("init over. version=%s, url=%s, xid=%s, openid=%s, appid=%s, scene=%s", getVersion(), getBaseConfig().getHost(), xid, openidOrXid, this.appid, this.scene));

        HashMap<String, String> stParam = new HashMap<>();

        stParam.put("initMethod", this.scene);

        // Sent on every initBase call that passes validation, including repeated ones.
        ReportBase.report("init", stParam);
    }

    /**
     * 初始化
     *
     * @param xid 本次传递的xid
     * @param url 本次传递的Url
     * @param ctx 上下文
     */
    public synchronized void initByXid(String xid, String url, Context ctx) {
        // The scene is forced to START; openid is passed empty so the previous openid stays, and
        // url may be empty to keep the current host.
        if (TextUtils.isEmpty(xid)) {
            Log.e(this.tag, "xid is null!");
            return;
        }

        if (ctx == null) {
            Log.e(this.tag, "context is null!");
            return;
        }

        this.scene = SceneID.START.getSceneID();

        initBase("", xid, url, ctx, SceneID.START.getSceneID());
    }


    // 使用已注册的回调执行本地任务
    public void localTaskApi(String param) {
        // Uses the registered callback; if none is registered, the two-argument overload logs and
        // returns.
        localTaskApi(param, signalPipeCallback);
    }

    public void localTaskTapd(String param) {
        localTaskTapd(param, signalPipeCallback);
    }


    // 异步查询相关ip的运营商和归属地
    public void queryIpInfo(String ip, VmpCallback callback) {
        // Each query uses a fresh IpInfoQuery, and its result goes only to the given callback.
        IpInfoQuery ipInfoQuery = new IpInfoQuery();
        ipInfoQuery.queryIpOperatorAndAttribution(ip, callback);
    }

    /**
     * Called by the worker after each task and by startQos before its 4G or 5G check.
     */
    public void refreshNetworkInfo() {
        netaccesstype = NetUtil.getNetworkState(mContext);
        netprottype = NetUtil.getNetworkProtocol();
    }

    // 注册回调，之后所有的结果都会回调给上层
    public synchronized void registerCallback(VmpCallback cb) {
        // Also read by startQos and stopQos for notifySystemInfo; registering null silences those
        // notices.
        this.signalPipeCallback = cb;
    }


    // 设置配置文件，主要是云控的一些配置
    public synchronized void setTaskConfig(String param) {
        // Only baseConfig is parsed, so this can change the host for later HTTPS calls but not the
        // switches in controlConfig.
        baseConfig.parseJson(param);
    }

    /**
     * 开始执行任务
     *
     * @return 0表示成功，-1表示失败
     */
    public synchronized int start() {

        // 任务开关关闭时直接返回
        if (!controlConfig.getTaskAvailable()) {
            LogUtil.e(tag, "releaseTask关闭");
            return -1;
        }

        // mThread's state is only logged here; the decision to start a thread is made inside the
        // try below.
        if (mThread != null) {
            LogUtil.e(tag, "mThread is not null; mThread.isAlive:" + mThread.isAlive());
        } else {
            LogUtil.e(tag, "mThread is null");
        }

        // openid and appid start as empty strings rather than null, so in practice this fails on a
        // missing context or an empty list.
        if (taskList.size() == 0 || mContext == null || openid == null || appid == null) {
            LogUtil.e(tag, "please init first!");
            return -1;
        }

        // 每次执行任务之前都需要刷新一次基站信息和gps信息
        LocationUtil.refreshLocation(mContext);
        // These registrations run on every successful start(), even when a worker is already
        // alive; stop() unregisters them.
        BaseStationManager.getInstance().register();
        NetworkChangeMonitor.getInstance().register();

        try {
            // 如果没有线程，或者当前线程没有存活，才重新启动
            if (mThread == null || !mThread.isAlive()) {
                // Set before the thread exists, so its loop condition holds from the first check.
                runningFlag = true;
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // May replace the list with one fresh AutoInitTask before the loop reads
                        // it.
                        rebuildTaskList();

                        while (runningFlag && getUnExecuteTaskNum() > 0) {

                            for (TNetCommandTask task : snapshotTaskList()) {

                                if (task.status == TaskStatus.TODO.getKey() ||
                                        task.status == TaskStatus.DOING.getKey() ||
                                        task.status == TaskStatus.REDO.getKey()) {

                                    // executeTask runs only if all three checks pass, but
                                    // reportResult and cache removal run either way, so a task
                                    // that fails a check is still reported and removed from the
                                    // cache.
                                    if (task.checkState() &&
                                            task.checkExecuteNum() &&
                                            task.checkPramaResult()) {
                                        task.executeTask();
                                    }
                                    // 每次只执行一个任务，下一轮从列表头开始查找
                                    task.reportResult();
                                    TaskCacheManager.getInstance().delTask(String.valueOf(task.taskID));

                                    // 刷新网络信息
                                    refreshNetworkInfo();

                                    break;
                                }
                            }
                        }

                    }
                }, "tranceiverTask");

                // Uncaught errors in the worker are only logged; the thread then ends, and the
                // next start() finds it dead and creates a new one.
                mThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        LogUtil.e(tag, String.format("任务线程运行出现异常:%s", e.toString()));
                    }
                });

                mThread.start();
                LogUtil.e(tag, "任务线程已经被开启" + mThread.getState().toString());
            }
            // Also returns 0 when a live worker already exists and nothing new was started.
            return 0;
        } catch (Exception e) {
            // Failing to create or start the thread clears runningFlag and returns -1.
            runningFlag = false;
            LogUtil.e(tag, String.format("任务线程开启出现异常%s", e.toString()));
            return -1;
        }
    }

    /**
     * Needs the localMonitor switch, then calls startQos for the same ip, whose network work runs
     * on its own thread, and starts or reuses the single PingMonitor. It returns the monitor's
     * code, or ERROR_CONFIG_FUNC_CLOSE when the switch is off.
     */
    public int startLocalMonitor(final String ip, String methord, VmpCallback callback) {
        // 先判定是否在云控配置中配置了localMonitor功能，没有就直接返回
        if (!getInstance().controlConfig.getLocalMonitorAvailable()) {
            LogUtil.i(ConfigConsts.LOG_TAG, "localMonitor功能未打开");
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }

        // 同步开启qos服务
        startQos(ip);

        if (pingMonitorInstance == null) {
            pingMonitorInstance = new PingMonitor();
        }

        return pingMonitorInstance.startMonitor(ip, methord, callback);

    }

    /**
     * These checks run on the caller's thread: an ip of at least 4 characters, the QoS switch on,
     * a QoS config with a non-empty type, and a 4G or 5G connection; any failure only logs. The
     * thread then does the operator check, an optional native ping, the POST to enq/startQos,
     * parsing, QosService registration, the callback and the qosInfo report.
     */
    public void startQos(final String ip) {

        if (ip == null || ip.length() < 4) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid host");
            return;
        }

        // 判断qos开关，如果未开启直接返回
        if (!getInstance().getControlConfig().getQosAvailable()) {
            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qos云控未开启");
            return;
        }

        if (getInstance().getControlConfig().getQosConfig() == null) {
            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qos配置获取失败");
            return;
        }

        if (getInstance().getControlConfig().getQosConfig().getQosType().equals("")) {
            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qosType为空");
            return;
        }

        // qos功能只在4g、5g网络下开启
        getInstance().refreshNetworkInfo();

        if (!getInstance().netaccesstype.equals("4G") && !getInstance().netaccesstype.equals("5G")) {
            LogUtil.i(tag, "qosService功能无法开启，当前没有使用4G或者5G网络");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                // ctcc4G needs a successful token refresh; cmcc4G proceeds directly; qCloud
                // refreshes the token and proceeds whatever the result; any other type ends the
                // thread.
                switch (qosType) {

                    // 电信
                    case "ctcc4G":
                        if (!QosService.getInstance().refreshSecurityToken()) {
                            LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，当前没有使用电信4G网络");
                            return;
                        }

                        LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能开启，qosType:[" + qosType + "], 当前正在使用电信4G网络");
                        break;

                    // 移动
                    case "cmcc4G":
                        LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能开启，qosType:[" + qosType + "]");
                        break;

                    case "qCloud":
                        QosService.getInstance().refreshSecurityToken();
                        break;

                    default:
                        LogUtil.i(ConfigConsts.LOG_TAG, "qosService功能无法开启，qosType:[" + qosType + "] is incorrect");
                        return;
                }

                // Any earlier QoS record for this ip is cleared before a new one is requested.
                String doublehalfip = ip;
                // 开局清掉对应的qos记录
                QosService.getInstance().clearQosByIp(doublehalfip);

                // 构建结果
                ArrayList<String> netData = new ArrayList<>();

                // 用于上报的map
                HashMap<String, String> qosReport = new HashMap<>();

                // Probing needs isDetect together with a positive frequency and a positive
                // duration.
                if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect() && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {

                    try {
                        // Integer division: a duration of 10000 and a frequency of 1000 give 10
                        // pings, while a duration below the frequency gives 0, so no ping is made
                        // and netData stays empty.
                        int times = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                        if (times > 0) {
                            // 如果探测次数大于0 ，就去执行探测
                            String jsonResult = NativeManager.getInstance().ping(doublehalfip, "123456789012345678".getBytes(), times, TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(), TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                            netData.add(jsonResult);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(tag, String.format("prepare netData error:%s", e.toString()));
                    }
                }

                ArrayList<String> ips = new ArrayList<>();
                ips.add(doublehalfip);


                qosReport.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
                qosReport.put("ip", ips.toString());
                qosReport.put("netData", netData.toString());
                qosReport.put("dbm", "");
                qosReport.put("cid", "");

                // netData holds either no entry or one JSON string from the native ping; the third
                // request argument is null.
                final QosStrategyReq qosStrategyReq = new QosStrategyReq(ips, netData, null);

                // 向服务器请求qos
                HttpUtil httpUtil = new HttpUtil();
                // Ten-second timeouts here, against three seconds for the cloud-control request.
                httpUtil.setmConnectTimeout(10 * 1000);
                httpUtil.setmReadTimeout(10 * 1000);

                final String url = String.format("https://%s/%s", getBaseConfig().getHost(), "enq/startQos");
                final String param = qosStrategyReq.generatePostParam();

                final String respStr = httpUtil.post(url, param);
                // A null response is reported as ERROR_HTTP_RESP_NULL and ends the thread without
                // a callback.
                if (respStr == null) {
                    qosReport.put("eventcode", ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr());
                    ReportBase.report("qosInfo", qosReport);
                    LogUtil.e(tag, "enq qos server response is null");
                    return;
                } else {
                    LogUtil.i(tag, "enq qos server response is " + respStr);

                    String uuid = "";
                    // This local tag shadows the field of the same name within this block, so the
                    // logs below reach the log tag through TransceiverManager.this.tag.
                    String tag = "";
                    int qosDuration = 0;
                    ArrayList<String> referIp = new ArrayList<>();
                    HashMap<String, String> qosIpInstanceIdMap = new HashMap<>();
                    try {
                        JSONObject jsonRes = new JSONObject(respStr);

                        // A reply with code 0 but no data keeps the empty defaults. It is still
                        // reported as success, and no QoS is added. A missing or nonzero code is
                        // an invalid response.
                        if (jsonRes.has("code") && jsonRes.getInt("code") == 0 && jsonRes.has("data")) {
                            uuid = jsonRes.getJSONObject("data").getString("uuid");
                            tag = jsonRes.getJSONObject("data").getString("tag");
                            qosDuration = jsonRes.getJSONObject("data").getInt("qosDuration");
                            // qosDuration限定在1-3600
                            if (qosDuration > 3600 || qosDuration < 1) {
                                // Example: 0 or 5000 become 3600, while 1800 is kept.
                                qosDuration = 3600;
                            }
                            JSONArray jsonArray = jsonRes.getJSONObject("data").getJSONArray("referIp");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String j_referIp = jsonArray.getString(i);
                                // Only IPv4 strings are kept from referIp.
                                if (NetUtil.isIPv4(j_referIp)) {
                                    referIp.add(j_referIp);
                                }
                            }
                            // A missing key or wrong type anywhere in data throws JSONException,
                            // which is handled below as an invalid response.
                            JSONObject jsonObject = jsonRes.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                            Iterator it = jsonObject.keys();
                            while (it.hasNext()) {
                                String qosip = (String) it.next();
                                try {
                                    qosIpInstanceIdMap.put(qosip, jsonObject.getString(qosip));
                                } catch (JSONException e) {
                                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("parse qosIpInstanceMap failed:%s", e.toString()));
                                }
                            }
                        } else if (!jsonRes.has("code") || jsonRes.getInt("code") != 0) {
                            throw new JSONException("qos server code " + jsonRes.opt("code"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.i(TransceiverManager.this.tag, String.format("parse qos server response failed:%s", e.toString()));
                        // An invalid response is reported as ERROR_HTTP_RESP_INVALID and also ends
                        // the thread without a callback.
                        qosReport.put("eventcode", ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr());
                        ReportBase.report("qosInfo", qosReport);
                        return;
                    }

                    // uuid and tag are stored even when they are empty, which happens when code 0
                    // came without data.
                    qosReport.put("qosUuid", uuid);

                    // 存储QosEventID和Tag
                    QosService.getInstance().setQosEventId(doublehalfip, uuid);
                    QosService.getInstance().setQosEventTag(tag);

                    qosReport.put("qosIp", qosIpInstanceIdMap.keySet().toString());
                    qosReport.put("qosDuration", String.valueOf(qosDuration));
                    qosReport.put("qosReferIp", referIp.toString());
                    qosReport.put("qosTag", tag);

                    // 最终回调给上层的结果
                    JSONObject result = new JSONObject();
                    JSONObject systemInfoResultData = new JSONObject();

                    try {
                        // 启动情况通过子map回复给上层
                        systemInfoResultData.put("qosState", QosService.getInstance().isQosByDevice());
                        systemInfoResultData.put("qosStartUnixTimestamp", 0);
                        systemInfoResultData.put("qosDuration", "");
                        systemInfoResultData.put("qosTag", tag);
                        systemInfoResultData.put("qosUuid", uuid);
                        result.put("qosInfo", systemInfoResultData);


                        // addQosInfo is skipped when the map is empty; qosDuration is at least 1
                        // here after the clamp, or 0 when data was absent.
                        if (qosIpInstanceIdMap.size() > 0 && qosDuration > 0) {
                            ArrayList<String> qosedList = QosService.getInstance().addQosInfo(qosIpInstanceIdMap, qosDuration);
                            if (qosedList != null) {
                                qosReport.put("qosRes", qosedList.toString());
                            }

                            if (qosedList == null || qosedList.size() < 1) {
                                LogUtil.i(TransceiverManager.this.tag, "none ip has been qos");
                            } else {
                                // 更改本地qos的标记
                                systemInfoResultData.put("qosState", QosService.getInstance().isQosByDevice());
                                // Seconds since the epoch: for example, 12345678 ms becomes 12345.
                                systemInfoResultData.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                                systemInfoResultData.put("qosDuration", qosDuration);
                                result.put("qosInfo", systemInfoResultData);

                                // Only logs when the single ip that got QoS is the requested one,
                                // compared without regard to case.
                                if (qosedList.size() == 1 && qosedList.get(0).compareToIgnoreCase(doublehalfip) == 0) {
                                    LogUtil.i(TransceiverManager.this.tag, "qosed ip has been monitored");
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.i(TransceiverManager.this.tag, "Exception:" + e.toString());
                    }

                    // 将结果回调给上层
                    if (TransceiverManager.getInstance().signalPipeCallback != null) {
                        // The callback is read from the singleton at this point, so a callback
                        // registered after startQos was called is still used.
                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(result.toString());
                    }

                    // SUCCESS is reported even when no ip got QoS; qosRes carries the ips that
                    // did.
                    qosReport.put("eventcode", ErrorCode.SUCCESS.getKeyStr());
                    ReportBase.report("qosInfo", qosReport);
                }
            }
        }).start();
    }

    /**
     * 停止执行任务
     *
     * @return 状态码
     */
    public synchronized int stop() {

        // 任务开关关闭时直接返回
        if (!controlConfig.getTaskAvailable()) {
            LogUtil.e(tag, "sdkValidable is false");
            return -1;
        }

        // stop() only clears the flag and interrupts; the worker checks runningFlag between tasks,
        // so a running executeTask finishes unless it responds to the interrupt. mThread is kept
        // so that start() can later test isAlive().
        runningFlag = false;

        if (mThread == null) {
            LogUtil.e(tag, "任务线程并没有被开启");
        } else {
            try {
                if (mThread.isAlive()) {
                    mThread.interrupt();
                    LogUtil.e(tag, String.format("任务线程被强制终止,alive:%s,interrupt:%s",
                            mThread.isAlive(),
                            mThread.isInterrupted()));
                } else {
                    LogUtil.e(tag, "任务线程已经自动退出");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(tag, String.format("任务线程终止异常:%s", e.toString()));
                // Returning here also skips the unregister calls below.
                return 1;
            }
        }

        // Undoes the registrations made by start().
        BaseStationManager.getInstance().unregister();
        NetworkChangeMonitor.getInstance().unregister();


        return 0;
    }

    public int stopLocalMonitor() {

        // 关闭qos功能
        stopQos("");

        // Returned as is when no monitor is running; stopQos ignores its ip argument and cancels
        // all QoS.
        int result = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        if (pingMonitorInstance != null) {
            result = pingMonitorInstance.stopMonitor();
            // Dropping the monitor means the next startLocalMonitor creates a new one.
            pingMonitorInstance = null;
        }
        return result;
    }

    public void stopQos(String ip) {

        // With the QoS switch off nothing happens, not even a callback; otherwise a new thread
        // cancels all QoS, whatever the ip, then sends a zeroed qosInfo to the registered callback
        // if there is one.
        if (!getInstance().getControlConfig().getQosAvailable()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                // 清除本地的qos列表
                QosService.getInstance().cancelQosAll();

                if (TransceiverManager.getInstance().signalPipeCallback != null) {
                    // 最终回调给上层的结果
                    JSONObject result = new JSONObject();
                    JSONObject systemInfoResultData = new JSONObject();

                    try {
                        // 启动情况通过子map回复给上层
                        systemInfoResultData.put("qosState", QosService.getInstance().isQosByDevice());
                        systemInfoResultData.put("qosStartUnixTimestamp", 0);
                        systemInfoResultData.put("qosDuration", 0);
                        systemInfoResultData.put("qosTag", "");
                        systemInfoResultData.put("qosUuid", "");
                        result.put("qosInfo", systemInfoResultData);

                        // 将结果回调给上层
                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(result.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.i(TransceiverManager.this.tag, "Exception:" + e.toString());
                    }
                }
            }
        }).start();
    }

    public void updateScene(String scene) {
        // Takes effect for the next AutoInitTask created by initBase or rebuildTaskList and for
        // later init reports.
        this.scene = scene;
    }

    public void localTaskApi(String param, VmpCallback callback) {
        // Both local-task entry points pass the param to the same factory method; a null callback
        // only logs and returns.
        if (callback == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "the callback is null, maybe you should register first or ple check the code!");
            return;
        }
        LocalTaskFactory.start2Execute(param, callback);
    }

    public void localTaskTapd(String param, VmpCallback callback) {
        if (callback == null) {
            LogUtil.e(ConfigConsts.LOG_TAG, "the callback is null, maybe you should register first or ple check the code!");
            return;
        }
        LocalTaskFactory.start2Execute(param, callback);
    }

}
