/*
 * start2Execute parses the JSON, dispatches on the pair of type and cmd, and returns the chosen
 * handler's ErrorCode key. Only failures are answered here; on success this method sends nothing
 * to the callback.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONObject;

/**
 * Runs a localTaskApi request: {"type":"tapd","cmd":"uploadFile",..} uploads files through TAPD,
 * {"type":"qos","cmd":"startQos"|"stopQos",..} asks for or ends QoS. A request that can't be
 * started is answered at once with {"localTaskApi":{code,msg,param,cmd}}.
 */
public class LocalTaskFactory {

    public static int start2Execute(String jsonParam, VmpCallback callback) {
        LocalTaskParam param = new LocalTaskParam();
        int ret;
        // A parse failure still reaches the answer below, which is built from whatever param
        // holds.
        if (!param.parseJson(jsonParam)) {
            ret = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
        } else if (param.taskType == LocalTaskType.TAPD && param.taskCMD == LocalTaskCMD.UPLOAD_FILE) {
            // Each upload gets a fresh UUID.
            ret = new UploadTapdFile().exceuteLocalTask(param, CosSigUtil.getUUID(), callback);
        } else if (param.taskType == LocalTaskType.QOS && param.taskCMD == LocalTaskCMD.START_QOS) {
            ret = QosService.getInstance().startQosApp(param);
        } else if (param.taskType == LocalTaskType.QOS && param.taskCMD == LocalTaskCMD.STOP_QOS) {
            ret = QosService.getInstance().stopQosApp(param);
        } else {
            ret = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Any nonzero key produces the answer, including one returned by a handler. A null
        // callback throws inside the try and is only logged, and the key is still returned.
        if (ret != ErrorCode.SUCCESS.getKey()) {
            try {
                JSONObject local = new JSONObject();
                // code is the key as text, for example "1003" for a request that could not be
                // parsed.
                local.put("code", String.valueOf(ret));
                local.put("msg", "local task not started");
                local.put("param", param.data);
                local.put("cmd", param.cmd);
                callback.notifySystemInfo(new JSONObject().put("localTaskApi", local).toString());
            } catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, "answer local task failed: " + e);
            }
        }
        return ret;
    }
}
