/*
 * Queries the configured hosts over HTTPS and stores what they return in TransceiverManager's
 * shared fields, so later tasks can read them. When the protocol type contains "6" and a local
 * IPv6 address is already known, it first asks the v6 host for the public IPv6 address and
 * replaces localIp6 with the reply. It then sends randomUrl, Base64-encoded, as the domain query
 * to the probe endpoint and keeps a non-empty reply as localDns4. Status and errorCode are set for
 * the task runner.
 */
package com.belmeno.tgpatask.transceivertool.command.autotask;

import android.util.Base64;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

public class AutoDnsTask extends TNetCommandTask {

    /**
     * The sub-task parameters are copied into a new map, so later writes to data leave the
     * caller's map as it is; result starts with only taskScene in it.
     */
    public AutoDnsTask(String taskName, long taskId,String taskType, HashMap<String, String> subTaskDataObject,String taskScene){
        super();
        this.name = taskName;
        this.taskScene = taskScene;
        this.taskID = taskId;
        this.type = taskType;
        this.data = new HashMap<String,String>();
        this.data.putAll(subTaskDataObject);
        this.result = new HashMap<String,String>();   //for storing the run result
        this.result.put("taskScene",taskScene);
    }

    @Override
    public boolean checkParamValid(){
        // randomUrl is the only precondition because executeTask calls getBytes on it; a null
        // localIp6 just skips the IPv6 step.
        if ((null == TransceiverManager.getInstance().randomUrl)){
            return false;
        }
        return true;
    }

    @Override
    public void executeTask() {
        LogUtil.i(tag, "[AutoDnsTask.executeTask] Begin! ");

        try{
            HttpUtil httpClient = new HttpUtil();
            // Both timeouts apply to the two requests below, since they share this client.
            httpClient.setmConnectTimeout(3000);
            httpClient.setmReadTimeout(3000);
            if (TransceiverManager.getInstance().netprottype.contains("6") && null!= TransceiverManager.getInstance().localIp6 &&
                TransceiverManager.getInstance().localIp6.length()>3){
                //get public IPv6
                String strUrl =  String.format("https://%s/%s",TransceiverManager.getInstance().getBaseConfig().getV6Host()
                    ,"enq/getip");

                LogUtil.i(tag, "begin get v6ip http request:");
                String strResp = httpClient.get(strUrl);
                LogUtil.i(tag, "getip response:" + strResp);
                // A reply without ':' is not taken as an IPv6 address, so localIp6 keeps its
                // earlier value.
                if (null != strResp && strResp.contains(":")){
                    TransceiverManager.getInstance().localIp6 = strResp;
                }
            }

            String encodeUrl = TransceiverManager.getInstance().randomUrl;
            //query client dns;
            String formatUrl =  String.format("https://%s/%s?domain=%s",TransceiverManager.getInstance().getBaseConfig().getHost()
                                    ,"enq/probe_redis",android.util.Base64.encodeToString(encodeUrl.getBytes(),Base64.NO_WRAP));
            LogUtil.i(tag, "autodns url :" + formatUrl);
            // An interrupt during this wait is caught below and ends the task as FAILED.
            Thread.sleep(2000);
            String strResp = httpClient.get(formatUrl);

            // A null or empty reply gives REDO with ERROR_HTTP_RESP_NULL, while a thrown exception
            // gives FAILED; localDns4 is replaced only on a non-empty reply.
            if((null != strResp) && (strResp.length() > 0)) {
                LogUtil.i(tag, "dns response:" + strResp);
                TransceiverManager.getInstance().localDns4 = strResp;
                status = TaskStatus.DONE.getKey();
                errorCode = ErrorCode.SUCCESS.getKey();
            } else {
                LogUtil.e(tag, "Fail: autodns result is null");
                status = TaskStatus.REDO.getKey();
                errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
            }
        }
        catch(Exception e){
            LogUtil.e(tag, "Fail:" +e.toString());
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
        } finally {
            LogUtil.i(tag, "Success:"+TransceiverManager.getInstance().localDns4);
        }
    }

}
