/*
 * Runs one signal-pipe command task and records its outcome in the result map that the constructor
 * seeds. checkParamValid vets the incoming data map and fills in defaults. executeTask then checks
 * the control config and sends the "signal" value down one of three paths. Two fixed strings open
 * or close SDK debug logging through a log file under the app's external files directory. Any
 * other value is wrapped as JSON and passed to the game's registered signalPipeCallback. Each path
 * writes signal_time and signal_result, and the finally block adds event_code and the total
 * elapsed time.
 */
package com.belmeno.tgpatask.transceivertool.command.pipeline;

import android.content.Context;
import android.util.Log;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SignalPipeTask extends TNetCommandTask {
    /**
     * Copies the caller's map into a fresh HashMap, so later writes such as the sensitiveInfo
     * default do not touch the caller's map.
     */
    public SignalPipeTask(String name, long t_taskid, String task_type, Map<String, String> data, String task_scene) {
        this.name = name;
        this.taskScene = task_scene;
        this.taskID = t_taskid;
        this.type = task_type;
        this.result = new HashMap<>();
        this.data = new HashMap<>();
        this.data.putAll(data);
        // Every reported key is seeded here, mostly with empty strings, so the result map carries
        // all keys even when executeTask returns early.
        this.result.put("taskScene", task_scene);
        this.result.put("taskid",String.valueOf(t_taskid));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("client_addr", "");
        this.result.put("network_type", "");
        this.result.put("signal_name","");
        this.result.put("signal_time", "");
        this.result.put("signal_result", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }

    /**
     * Returns an ErrorCode key. A missing app context gives ERROR_DATA_INIT_INVALID and any
     * exception gives ERROR_SYSTEM_IO. The file path is the same one openSDKLogMode creates.
     */
    private  int closeSDKLogMode(){
        Context context = TransceiverManager.getInstance().getAppContext();
        if(context == null){
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        try {
            String exFileDir = FileUtil.getExFileDir(context);
            String log_path = String.format("%s/TGPA/Log/%s",exFileDir,"vmpdebug.log");
            File file_debug = new File(log_path);
            if(file_debug.exists()) {
                // The delete outcome is only logged. LogUtil.closeAllLogMode runs and SUCCESS is
                // returned whether the file existed, was deleted or was left in place.
                boolean result = file_debug.delete();
                LogUtil.v(tag,String.valueOf(result));
            }
            LogUtil.closeAllLogMode();
            Log.i(tag,"Close SDK log mode success");
        }catch (Exception e) {
            LogUtil.e(tag,e.toString());
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Makes sure the TGPA/Log directory and the debug log file exist. It raises the log level to 2
     * only when checkDebugLogFile accepts that file, so creating the file does not by itself
     * switch logging on.
     */
    private  int openSDKLogMode(){
        Context context = TransceiverManager.getInstance().getAppContext();
        if(context == null){
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        try {
            String exFileDir = FileUtil.getExFileDir(context);
            String log_path = String.format("%s/TGPA/Log/%s",exFileDir,"vmpdebug.log");
            
            //create dir
            String dir = String.format("%s/TGPA/Log/",exFileDir);
            // The directory is created first because the log file sits inside it.
            FileUtil.createDirs(dir);
            //create log file if not exist
            FileUtil.createFile(log_path);
            //found log and switch open log mode.
            if(LogUtil.checkDebugLogFile(log_path)) {
                LogUtil.d(tag,"found log file. logfile path: " + log_path);
                LogUtil.setLevel(2);
            }
        }catch (Exception e) {
            LogUtil.e(tag,e.toString());
            return ErrorCode.ERROR_SYSTEM_IO.getKey();
        }
        LogUtil.i(tag,"开启SDK日志模式成功");
        return ErrorCode.SUCCESS.getKey();
    }
    @Override
    public boolean checkParamValid() {
        if (data == null) {
            return false;
        }
        if (!data.containsKey("type")) {
            return false;
        }
        // Example: a signal of 2049 characters fails here, while one of 1 or 2048 characters
        // passes.
        if (!data.containsKey("signal") || (data.get("signal") == null) || data.get("signal").length()<1 || data.get("signal").length()>2048) {
            return false;
        }
        if (!data.containsKey("sensitiveInfo") || (data.get("sensitiveInfo") == null)) {
            // A missing or null sensitiveInfo is replaced with an empty string, so later readers
            // of the data map get a non-null value.
            data.put("sensitiveInfo", "");
        }
        return true;
    }
    @Override
    public void executeTask() {
        // This start time is the basis for event_total_time, which the finally block computes.
        long startExecuteTime = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID,data.toString(),startExecuteTime));

        boolean signalPipeAvailable = TransceiverManager.getInstance().getControlConfig().getSignalpipeAvailable();
        // This return comes before the try, so the finally block does not run and event_code and
        // event_total_time stay as empty strings.
        if(!signalPipeAvailable){
            LogUtil.d(tag, "[SignalPipeTask.executeTask] failed,callback func is closed");
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            return;
        }

        try {
            // check task type list
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)){
                LogUtil.e(tag,String.format("forbidden task type %s",name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            // Check OS version
            boolean ok = checkOSVerion();
            if (!ok) {
                LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: CheckOSVerion fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_OSVERSION_UNSUPPORT.getKey();
                return;
            }

            // Read signal context
            String signalCtx = data.get("signal");
            if (signalCtx == null) {
                LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: CheckContext fail", taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_AUTH_DECRYPT.getKey();
                return;
            }

            // The match ignores case, so a signal that differs from this fixed string only in
            // letter case still opens the SDK log mode.
            if (signalCtx.compareToIgnoreCase("D00QPGxYAdSXy67zRwv") == 0) {
                LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d signalCtx=%s:sdk openSDKLogMode execute begin ", taskID,signalCtx));
                long beginoptTime = System.currentTimeMillis();
                int openSDKLogMode_result = openSDKLogMode();
                long endoptTime = System.currentTimeMillis();
                long costTime = endoptTime - beginoptTime;
                result.put("signal_time",String.valueOf(costTime));
                LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d signalCtx=%s:sdk openSDKLogMode execute end ", taskID,signalCtx));
                result.put("signal_result",String.valueOf(openSDKLogMode_result));
                // errorCode is SUCCESS even when openSDKLogMode fails. The helper's own ErrorCode
                // key is kept only in signal_result.
                errorCode = ErrorCode.SUCCESS.getKey();
            } else if (signalCtx.compareToIgnoreCase("D99QmaNDQhsfTUJMkWj") == 0) {
                LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d signalCtx=%s:sdk closeSDKLogMode execute begin ", taskID,signalCtx));
                long beginoptTime = System.currentTimeMillis();
                int closeSDKLogMode_result = closeSDKLogMode();
                long endoptTime = System.currentTimeMillis();
                long costTime = endoptTime - beginoptTime;
                result.put("signal_time",String.valueOf(costTime));
                LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d signalCtx=%s:sdk closeSDKLogMode execute end ", taskID,signalCtx));
                result.put("signal_result",String.valueOf(closeSDKLogMode_result));
                // As with the open branch, the close helper's outcome appears only in
                // signal_result.
                errorCode = ErrorCode.SUCCESS.getKey();
            } else {
                // With no callback registered, the task reports ERROR_PROCESS_NO_CMD in both
                // signal_result and event_code. It still falls through to the shared fields below,
                // so status ends as DONE.
                if(TransceiverManager.getInstance().signalPipeCallback == null) {
                    LogUtil.i(tag, String.format(Locale.ENGLISH, "TaskId=%d Fail:game callback unregisted ", taskID));
                    result.put("signal_time", String.valueOf(0));
                    result.put("signal_result", ErrorCode.ERROR_PROCESS_NO_CMD.getKeyStr());
                    errorCode = ErrorCode.ERROR_PROCESS_NO_CMD.getKey();
                }else{
                    LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d signalCtx=%s:game callback execute begin ", taskID,signalCtx));
                    long beginoptTime = System.currentTimeMillis();
                    // In this branch signal_time measures building jsonReq and handing it to the
                    // game, and signal_result is always -1.
                    JSONObject jsonReq = new JSONObject();
                    // For a signal "abc" the callback receives the string {"signalpipe":"abc"}.
                    jsonReq.put("signalpipe",signalCtx);
                    TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(jsonReq.toString());
                    long endoptTime = System.currentTimeMillis();
                    long costTime = endoptTime - beginoptTime;
                    result.put("signal_time",String.valueOf(costTime));
                    LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d signalCtx=%s:game callback execute end ", taskID,signalCtx));
                    result.put("signal_result",String.valueOf(-1));
                    errorCode = ErrorCode.SUCCESS.getKey();
                }
            }

            // The network fields and signal_name are filled only when one of the three branches
            // completes without throwing.
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("signal_name",signalCtx);
            status = TaskStatus.DONE.getKey();

        } catch (Exception e) {
            // Any exception inside the try ends here, including one thrown from the JSON put or
            // from the game callback. The shared fields above are then left empty.
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d Fail:%s ", taskID,e.toString()));
        }finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d End ", taskID));
            // The finally block also runs after the early returns inside the try, so event_code
            // always mirrors the errorCode that was set last.
            result.put("event_code", String.valueOf(errorCode));
            long endExecuteTime = System.currentTimeMillis();
            long costTime = endExecuteTime-startExecuteTime;
            // Example: a start of 1000 ms and an end of 1015 ms store "15" here.
            result.put("event_total_time", String.valueOf(costTime));
        }
    }
    private boolean checkOSVerion() {
        return true;
    }
}
