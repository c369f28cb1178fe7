/*
 * Probes a host by sending TCP or UDP packets to one of its resolved addresses and writes packet
 * counts and send and receive times into the result map. checkParamValid parses and normalizes the
 * data map into the *Param fields that executeTask relies on, so it has to run first. executeTask
 * fills fixed report fields, checks the released task list and the whitelist, resolves the host,
 * picks IPv4 or IPv6 by v4v6, and hands the address to reallyExecuteTask. That calls NetUtil and
 * totals the replies in checkTCPResult or checkUDPResult.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 探测任务: 通过TCP或UDP向目标主机发包并统计收发耗时
 */
public class BoceTask extends TNetCommandTask {


    /**
     * Set by executeTask in "all" mode when this run queued an IPv6 copy of itself.
     */
    private boolean hasDevided = false;                 //标记是否做了拆分处理
    private String methodParam = "";                    //汇报字段：method     UDP/TCP
    private String hostParam = "";
    private String contentParam = "";
    private String v4v6Param = "";
    private String sensitiveInfoParam = "";
    /**
     * After checkParamValid: port is 1 to 65535, count 1 to 100 (3 by default), timeout 10 to
     * 30000 (1500 by default) and interval 10 to 30000 (10 by default).
     */
    private int portParam = 0;
    private int countParam = 0;
    private int timeoutParam = 0;
    private int intervalParam = 0;

    /**
     * Each holds the first address of its family from local DNS; null means that family is absent
     * and is not probed.
     */
    private String ipv4Param = null;
    private String ipv6Param = null;

    /**
     * Every report key is preset to an empty string, so a run that returns early or throws still
     * reports the full key set.
     */
    public BoceTask(String taskName, long taskId, String taskType, HashMap<String, String> subTaskDataObject, String taskScene){
        super();
        this.name = taskName;
        this.taskScene = taskScene;
        this.taskID = taskId;
        this.type = taskType;
        this.data = new HashMap<String,String>();
        this.data.putAll(subTaskDataObject);
        this.result = new HashMap<String,String>();   //for storing the run result
        this.result.put("taskScene",taskScene);

        //set default values to result
        this.result.put("taskid",String.valueOf(taskId));
        // A fresh id per instance, so the IPv6 copy queued by shouldDevideV6Task shares taskid but
        // gets its own event_id.
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", name);
        this.result.put("client_type","");
        this.result.put("client_iptype","");
        this.result.put("client_addr","");
        this.result.put("server_addr","");
        this.result.put("local_dns","");
        this.result.put("domain","");
        this.result.put("protocol","");
        this.result.put("port","");
        this.result.put("network_type","");
        this.result.put("send_pkg","");
        this.result.put("rece_pkg","");
        this.result.put("send_pkg_total_time","");
        this.result.put("rece_pkg_total_time","");
        this.result.put("send_pkg_avg_time","");
        this.result.put("rece_pkg_avg_time","");
        this.result.put("dns_resolve_time","");
        this.result.put("connect_time","");
        this.result.put("event_code","");
        this.result.put("event_total_time","");
    }

    //根据本地DNS探测目的IP地址,可能会返回V4和V6双地址
    public void checkIpByLocalDns() throws Exception{
        // Any exception here, such as an UnknownHostException from getByName, propagates to
        // executeTask and marks the task FAILED.
        ArrayList<String> listHostIp = NetUtil.getIPByLocalDns(hostParam);

        String tcpIpForV4 = null;
        String tcpIpForV6 = null;
        // Only the first address of each family is kept; e.g. entries [v6 a, v4 b, v4 c] give
        // ipv6Param a and ipv4Param b.
        for(int n = 0; n < listHostIp.size(); ++n) {
            InetAddress addr =  InetAddress.getByName(listHostIp.get(n));
            if (addr instanceof Inet6Address) {
                if (tcpIpForV6 == null) {
                    tcpIpForV6 =  listHostIp.get(n);
                }
            } else if (addr instanceof Inet4Address) {
                if (tcpIpForV4 == null) {
                    tcpIpForV4 =  listHostIp.get(n);
                }
            }
        }
        if (tcpIpForV4 != null) {
            ipv4Param = tcpIpForV4;
        } else {
            //没有对应ip类型时，不会探测
            LogUtil.w(tag, "this device is not support ip v4!");
        }

        if (tcpIpForV6 != null) {
            ipv6Param = tcpIpForV6;
        } else {
            LogUtil.w(tag, "this device is not support ip v6!");
        }
    }

    @Override
    public boolean checkParamValid(){
        if (this.data == null) {
            return false;
        }

        // Only the presence of "type" is checked; its value is not read here.
        if (!this.data.containsKey("type")){
            return false;
        }

        // Any three-character method passes, but only UDP or TCP, in any case, is probed; other
        // values leave ERROR_PARAM_TASK_INVALID from reallyExecuteTask.
        if (!this.data.containsKey("method") || this.data.get("method")==null ||this.data.get("method").length()!=3){
            return false;
        }
        methodParam =  this.data.get("method");

        if (!this.data.containsKey("host") || this.data.get("host")==null ||this.data.get("host").length()<1){
            return false;
        }
        hostParam =  this.data.get("host");

        try {
            // A missing or non-numeric port throws NumberFormatException and rejects the task,
            // unlike count, timeout and interval, which fall back to defaults.
            int iPort = Integer.parseInt(this.data.get("port"));

            if (iPort > 65535 || iPort  < 1){
                return false;
            }
            portParam = iPort;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Collects each applied value with no separators; e.g. count 200, no timeout, interval 5
        // and no content give "count:3timeout:1500interval:10content:boce".
        StringBuilder afterFixedParam = new StringBuilder();

        try {
            int iCount = Integer.parseInt(this.data.get("count"));
            if (iCount > 100 || iCount < 1){
                this.data.put("count", String.valueOf(3));
                afterFixedParam.append("count:3");
                iCount = 3;
            }
            countParam = iCount;
        } catch (Exception e) {
            this.data.put("count", String.valueOf(3));
            afterFixedParam.append("count:3");
            countParam = 3;
        }


        // A timeout above 30000 resets to 1500 rather than being capped, and a parse failure also
        // keeps 1500; the finally block always writes back and records the value used.
        int iTimeout = 1500;
        try {
            if (this.data.containsKey("timeout")) {
                iTimeout = Integer.parseInt(this.data.get("timeout"));
                if (iTimeout < 10){
                    iTimeout = 10;
                } else if (iTimeout > 30000){
                    iTimeout = 1500;
                }
            }

        } catch (Exception e) {
            LogUtil.e(tag, "parse timeout param exception!");
        } finally {
            timeoutParam = iTimeout;
            this.data.put("timeout", String.valueOf(iTimeout));
            afterFixedParam.append("timeout:");
            afterFixedParam.append(iTimeout);
        }

        int iInterval = 10;
        try {
            if (this.data.containsKey("interval")) {
                iInterval = Integer.parseInt(this.data.get("interval"));
                // Out-of-range or unparsable intervals fall back to 10.
                if (iInterval < 10 || iInterval > 30000){
                    iInterval = 10;
                }
            }
        } catch (Exception e) {
            LogUtil.e(tag, "parse interval param exception!");
        } finally {
            intervalParam = iInterval;
            this.data.put("interval", String.valueOf(iInterval));
            afterFixedParam.append("interval:");
            afterFixedParam.append(iInterval);
        }

        String content = null;                  //变量需要定义在if执行前,不然跳出if执行域后变量会消失,提前设置为null;
        if (this.data.containsKey("content")) {
            content = this.data.get("content");
        }
        // Content must be 1 to 128 characters, otherwise "boce" is sent.
        if (content == null || content.length() > 128|| content.length()<1) {
            this.data.put("content", "boce");
            afterFixedParam.append("content:boce");
            content = "boce";
        }
        contentParam = content;

        //v4v6bound
        v4v6Param = this.data.get("v4v6");
        // Only a missing or null v4v6 becomes "all"; other values pass here, and any that is not
        // all, v4 or v6 (any case) makes executeTask report ERROR_CONFIG_PARAM_INVALID.
        if (!this.data.containsKey("v4v6") || this.data.get("v4v6")==null){
            this.data.put("v4v6", "all");
            v4v6Param = "all";
        }

        //sensitiveInfo
        sensitiveInfoParam = this.data.get("sensitiveInfo");
        if (!this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo")==null) {
            this.data.put("sensitiveInfo", "");
            sensitiveInfoParam = "";
        }


        // Defaults written back into data also carry over to an IPv6 copy, since
        // shouldDevideV6Task builds it from data.
        result.put("fixedParam", afterFixedParam.toString());
        return true;
    }

    /**
     * 数据合入result返回
     * @param results  第一项之后每项格式为 sendTime;recvTime, recvTime为-1表示未收到回包
     * @return 无结果时返回ERROR_NETSTACK_UNSUPPORT, 否则返回SUCCESS
     */
    public ErrorCode checkTCPResult(ArrayList<String> results) throws Exception {
        // The first entry is never timed: a single entry returns SUCCESS with the packet fields
        // left empty, and an empty list returns ERROR_NETSTACK_UNSUPPORT.
        if (results.size() < 1){
            return ErrorCode.ERROR_NETSTACK_UNSUPPORT;
        }

        if (results.size() == 1) {
            return ErrorCode.SUCCESS;
        }

        float totalsendTime = 0;
        float totalrecvTime = 0;
        int packageNum = 0;
        int receNum = 0;
        for (int i = 1; i < results.size(); ++i){
            // An entry without ';' throws here, which executeTask turns into FAILED.
            String[] strings = results.get(i).split(";");
            String send = strings[0];
            String recv = strings[1];
            packageNum++;
            totalsendTime += Float.parseFloat(send);
            // Lost packets ("-1") count in send_pkg and the send total but not in the receive
            // total; e.g. 3 sent with send times 4, 6 and 5, 2 received, gives 15/3.
            if (recv.compareToIgnoreCase("-1") != 0){
                totalrecvTime += Float.parseFloat(recv);
                receNum += 1;
            }
        }
        this.result.put("send_pkg", String.valueOf(packageNum));
        this.result.put("rece_pkg", String.valueOf(receNum));
        this.result.put("send_pkg_total_time", String.valueOf(totalsendTime));
        this.result.put("rece_pkg_total_time", String.valueOf(totalrecvTime));
        if(packageNum > 0) {
            this.result.put("send_pkg_avg_time", String.valueOf(totalsendTime / packageNum));
        } else {
            this.result.put("send_pkg_avg_time", "0");
        }
        // Guards against a 0/0 NaN: when every reply is "-1", rece_pkg_avg_time is "0".
        if(receNum > 0) {
            this.result.put("rece_pkg_avg_time", String.valueOf(totalrecvTime / receNum));
        } else {
            this.result.put("rece_pkg_avg_time", "0");
        }

        return ErrorCode.SUCCESS;
    }


    /**
     * An empty list returns ERROR_NETSTACK_UNSUPPORT with the packet fields left empty. E.g. four
     * packets with send times 2, 3, 2, 3 and three replies at 1, 2, 3 give send total 10.0, send
     * average 2.5, rece_pkg 3 and receive average 2.0.
     */
    public ErrorCode checkUDPResult(ArrayList<NetworkData> results) {
        if (results.size() < 1){
            return ErrorCode.ERROR_NETSTACK_UNSUPPORT;
        }
        float totalsendTime = 0;
        float totalrecvTime = 0;
        int packageNum = 0;
        int receNum = 0;
        // Unlike the TCP path, every entry here is a packet; only those with mResult add their
        // receive times.
        for (int i = 0; i < results.size(); ++i){
            packageNum++;
            NetworkData data = results.get(i);
            totalsendTime += data.mSendTime;
            if (data.mResult){
                totalrecvTime += data.mRecvTime;
                receNum += 1;
            }
        }
        this.result.put("send_pkg", String.valueOf(packageNum));
        this.result.put("rece_pkg", String.valueOf(receNum));
        this.result.put("send_pkg_total_time", String.valueOf(totalsendTime));
        this.result.put("rece_pkg_total_time", String.valueOf(totalrecvTime));
        if(packageNum > 0) {
            this.result.put("send_pkg_avg_time", String.valueOf(totalsendTime / packageNum));
        } else {
            this.result.put("send_pkg_avg_time", "0");
        }
        if(receNum > 0) {
            this.result.put("rece_pkg_avg_time", String.valueOf(totalrecvTime / receNum));
        } else {
            this.result.put("rece_pkg_avg_time","0");
        }
        return ErrorCode.SUCCESS;
    }

    /**
     * 1. 判断业务配置是否开启
     * 2. 检查目标是否在白名单内
     * 3. 根据参数调用相关API执行
     * 4. 设置task执行结果
     */
    @Override
    public void executeTask() {
        // dns_resolve_time and event_total_time are both measured from here, so the former also
        // covers filling fields and the config checks before the lookup.
        long startTimeStamp=System.currentTimeMillis();

        //task run result in try block.
        LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID,data.toString(),startTimeStamp));
        try{
            //fill fixed result
            result.put("domain", data.get("host"));
            result.put("protocol", data.get("method"));
            result.put("port", data.get("port"));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type",TransceiverManager.getInstance().netprottype);
            // An empty sensitiveInfo still passes a one-element array holding an empty string.
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));

            // A type missing from the released list returns before any probe with only errorCode
            // set; status is left unchanged, and the finally block still writes event_code and
            // event_total_time.
            if (!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)){
                LogUtil.e(this.tag, String.format("forbidden task type %s",name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            if (!TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(hostParam)){
                LogUtil.e(tag, String.format("Taskid=%d Failed: checkDetectValidByWhiteList false",taskID));
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                return;
            }

            // Resolution runs once per task; a wanted family with no address skips its probe below
            // and leaves errorCode unchanged.
            checkIpByLocalDns();
            result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis()-startTimeStamp));
            if(v4v6Param.compareToIgnoreCase("all") == 0) {
                // With a dual-stack host an IPv6 copy is queued, and this task probes only the
                // IPv4 address.
                hasDevided = shouldDevideV6Task();
                if(null != ipv4Param){
                    ErrorCode enRetCode =  reallyExecuteTask(ipv4Param,false);
                    errorCode = enRetCode.getKey();
                }
            }
            else if(v4v6Param.compareToIgnoreCase("v6") == 0) {
                if(null != ipv6Param){
                    ErrorCode enRetCode =  reallyExecuteTask(ipv6Param,true);
                    errorCode = enRetCode.getKey();
                }
            }
            else if(v4v6Param.compareToIgnoreCase("v4") == 0 ) {
                if(null != ipv4Param){
                    ErrorCode enRetCode =  reallyExecuteTask(ipv4Param,false);
                    errorCode = enRetCode.getKey();
                }
            }
            else {
                errorCode = ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
            }
            // DONE is set whenever the branches ran without throwing, including when nothing was
            // probed.
            status = TaskStatus.DONE.getKey();
        } catch(Exception e) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Fail:%s", taskID, e.toString()));
        } finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d End!", taskID));
            // The finally block also runs on the early returns, so event_code holds the last
            // errorCode.
            result.put("event_code", String.valueOf(errorCode));
            long endTime = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(endTime - startTimeStamp));
        }
    }

    public ErrorCode reallyExecuteTask(String strServerIP, boolean bIpv6) throws Exception {
        // Kept only when method is neither UDP nor TCP.
        ErrorCode enRet = ErrorCode.ERROR_PARAM_TASK_INVALID;

        //client_addr and local_dns must match the ip version being probed
        if (bIpv6){
            result.put("client_addr", TransceiverManager.getInstance().localIp6);
            result.put("local_dns",TransceiverManager.getInstance().localDns6);
            result.put("client_iptype","6");
        }
        else{
            result.put("client_addr", TransceiverManager.getInstance().localIp4);
            result.put("local_dns",TransceiverManager.getInstance().localDns4);
            result.put("client_iptype","4");
        }
        result.put("server_addr", strServerIP);

        if (methodParam.compareToIgnoreCase("UDP")  == 0) {
            ArrayList<NetworkData> results = NetUtil.sendUDPClient(strServerIP,portParam,countParam,contentParam,timeoutParam,intervalParam);
            enRet = checkUDPResult(results);
        } else if (methodParam.compareToIgnoreCase("TCP")  == 0) {
            // The TCP path gets only count and content; timeout and interval are used by UDP
            // alone.
            ArrayList<String> results =  NetUtil.sendTCPClient(strServerIP,portParam,countParam,contentParam);
            enRet = checkTCPResult(results);
        }

        return enRet;
    }

    /**
     * 根据当前解析的IP信息，判断是否需要拆分出一个专门测试IPv6的任务
     */
    public boolean shouldDevideV6Task() {
        // Both families must be present; with only one, nothing is queued.
        if (ipv4Param != null && ipv6Param != null){
            //目的IP是双栈时当前任务只执行v4，再把v6组合成任务加进去
            HashMap<String,String> newData = new HashMap<String,String>(data);
            newData.put("v4v6","v6");
            // The copy gets type "boce" whatever this.type is, plus the same name, taskID and
            // scene, with v4v6 forced to v6.
            BoceTask newTask = new BoceTask(name,taskID,"boce",newData,taskScene);
            TransceiverManager.getInstance().addTaskList(-1, newTask);
            LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d Host %s has v6 ip,so auto add a new task ipv4=%s,ipv6=%s,v4v6=%s"
                                                                ,taskID,hostParam,ipv4Param,ipv6Param,v4v6Param));
            return true;
        }
        return false;
    }

}
