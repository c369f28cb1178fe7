/*
 * Works as a TNetCommandTask. checkParamValid needs a configured host, and executeTask posts the
 * client identity held by TransceiverManager and turns the reply into queued tasks. The task
 * writes shared state on the TransceiverManager singleton: the query time, the public IPv4 address
 * and a fresh random host name. Every failure path sets FAILED with an error code and returns, so
 * a bad or missing reply queues nothing.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.BoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.HttpBoceTask;
import com.belmeno.tgpatask.transceivertool.command.detectnet.PingTask;
import com.belmeno.tgpatask.transceivertool.command.pipeline.SignalPipeTask;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.json.TaskConfig;
import com.belmeno.tgpatask.transceivertool.json.TaskConfigSub;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The first task of every run: asks the task server (https://{host}/enq/probe_server) which probes
 * to run, takes the client's public IP from its reply, and queues one task per entry
 * (ping, boce, httpboce, signalpipe), plus the local-DNS probe when the ldns switch is on.
 */
public class AutoInitTask extends TNetCommandTask {

    /**
     * Copies param into a new map, so later changes to the caller's map don't reach this task.
     * result is seeded with the scene and id so that every report carries them.
     */
    public AutoInitTask(String name, long id, String type, HashMap<String, String> param, String scene) {
        this.name = name;
        this.taskID = id;
        this.type = type;
        this.taskScene = scene;
        this.data = new HashMap<String, String>();
        this.data.putAll(param);
        this.result = new HashMap<String, String>();
        this.result.put("taskScene", scene);
        this.result.put("taskid", String.valueOf(id));
    }

    @Override
    public boolean checkParamValid() {
        // Only the base config's host is checked, because the request takes everything else from
        // TransceiverManager. A null host fails the task with ERROR_PARAM_TASK_INVALID through
        // checkPramaResult.
        return TransceiverManager.getInstance().getBaseConfig().getHost() != null;
    }

    @Override
    public void executeTask() {
        TransceiverManager tm = TransceiverManager.getInstance();
        // Set before the request is sent, so the time is recorded even when the query fails.
        tm.lastQueryTaskCloudTime = System.currentTimeMillis();
        try {
            JSONObject req = new JSONObject();
            req.put("openid", tm.openid);
            req.put("xid", tm.xid);
            req.put("appid", tm.appid);
            req.put("scene", taskScene);
            req.put("version", tm.getVersion());
            req.put("model", ReportBase.getInstance().getModel());
            req.put("netaccesstype", tm.netaccesstype);
            req.put("netprottype", tm.netprottype);
            HttpUtil httpUtil = new HttpUtil();
            // Both timeouts use the same limit, so one query can hold this task's thread for up to
            // twice MAX_HTTPSTIME.
            httpUtil.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
            httpUtil.setmReadTimeout(ConfigConsts.MAX_HTTPSTIME);
            String resp = httpUtil.post(String.format("https://%s/%s", tm.getBaseConfig().getHost(), ConfigConsts.TASK_LOCATION), req.toString());
            // A null from post counts as no answer and ends the task with ERROR_HTTP_RESP_NULL.
            if (resp == null) {
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                return;
            }
            TaskConfig config = new TaskConfig();
            // A reply that is not JSON throws here and is caught below as ERROR_TASK_FAIL_UNKNOWN.
            config.parseJson(new JSONObject(resp));
            // A nonzero code means the server refused. Its message is only logged, and no task is
            // queued.
            if (config.code != 0) {
                LogUtil.e(tag, String.format(Locale.ENGLISH, "task server answered code %d: %s", config.code, config.message));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
                return;
            }
            // Only a valid IPv4 address replaces localIp4; otherwise the earlier value stays.
            if (NetUtil.isIPv4(config.ip)) {
                tm.localIp4 = config.ip;
            }
            // A new name is made on every query: a fresh UUID label placed under the configured
            // ldns domain.
            tm.randomUrl = String.format("%s.%s", CosSigUtil.getUUID(), tm.getBaseConfig().getLdnsDomain());
            if (tm.getBaseConfig().getLdnsSwitch()) {
                // resolving the random name lets the DNS server see which resolver asked for it
                NetUtil.getIPByLocalDns(tm.randomUrl);
                // The DNS task is queued before the server's tasks. It carries this task's id and
                // scene and no parameters.
                tm.addTaskList(-1, new AutoDnsTask("autodns", taskID, "autodns", new HashMap<String, String>(), taskScene));
            }
            // Entries of an unknown type are logged and skipped. The others are queued and
            // recorded in TaskCacheManager by id and type.
            for (TaskConfigSub sub : config.task) {
                TNetCommandTask task = createTask(sub);
                if (task == null) {
                    LogUtil.e(tag, "unknown task type " + sub.type);
                    continue;
                }
                tm.addTaskList(-1, task);
                TaskCacheManager.getInstance().addTask(String.valueOf(sub.id), sub.type);
            }
            // task_num counts every entry in the reply, including skipped ones. For example, three
            // entries with one unknown type give 3, while two tasks are queued.
            result.put("task_num", String.valueOf(config.task.size()));
            status = TaskStatus.DONE.getKey();
            errorCode = ErrorCode.SUCCESS.getKey();
        } catch (Exception e) {
            LogUtil.e(tag, "query tasks failed: " + e);
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        }
    }

    /**
     * Type matching ignores case, so "PING" and "ping" both produce a PingTask. Each task gets the
     * entry's name, id, type and data, plus this task's scene.
     */
    private TNetCommandTask createTask(TaskConfigSub sub) {
        switch (sub.type.toLowerCase(Locale.ENGLISH)) {
            case "ping":
                return new PingTask(sub.name, sub.id, sub.type, sub.data, taskScene);
            case "boce":
                return new BoceTask(sub.name, sub.id, sub.type, sub.data, taskScene);
            case "httpboce":
                return new HttpBoceTask(sub.name, sub.id, sub.type, sub.data, taskScene);
            case "signalpipe":
                return new SignalPipeTask(sub.name, sub.id, sub.type, sub.data, taskScene);
            default:
                return null;
        }
    }

    /** Its outcome goes to the reporter only; the server hears of the probes themselves. */
    @Override
    public void reportResult() {
        if (status != TaskStatus.DONE.getKey()) {
            status = TaskStatus.FAILED.getKey();
        }
        result.put("event_code", String.valueOf(errorCode));
        ReportBase.report(type, result);
    }
}
