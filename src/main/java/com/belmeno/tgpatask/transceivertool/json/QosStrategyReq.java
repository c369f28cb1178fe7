/*
 * Builds the JSON body of a QoS strategy request from device and user fields, target IPs, optional
 * per-IP probe samples and optional extra strings. Most fields, the QoS type, mdatetime and nonce
 * are read from singletons when the object is created. Base-station data, the inner IP and the
 * security token are read when generatePostParam runs. For each IP with samples, it derives an
 * average round-trip time and a loss ratio from the QoS config's detect duration and frequency.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosStrategyReq {
    private String version = ConfigConsts.VERSION;

    private String openid = TransceiverManager.getInstance().openid;
    private String xid = TransceiverManager.getInstance().xid;
    private String appid = TransceiverManager.getInstance().appid;
    private String netprottype = TransceiverManager.getInstance().netprottype;
    private String netaccesstype = TransceiverManager.getInstance().netaccesstype;
    private String model = ReportBase.getInstance().getModel();
    private String brand = Build.BRAND;
    private String osversion = Build.VERSION.RELEASE;
    private String mobiletype = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
    private String isroot = String.valueOf(DeviceInfoUtil.isRooted());
    private String ostype = "android";

    private JSONObject qosParam = new JSONObject();
    private String qosType = "";

    private ArrayList<String> ips;

    private ArrayList<String> netData;
    private ArrayList<String> exterData;

    public QosStrategyReq(ArrayList<String> ips,
                       ArrayList<String> netData,
                       ArrayList<String> exterData){
        this.ips = ips;
        this.netData = netData;
        this.exterData = exterData;
        this.qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();

        // Any exception here is only printed, leaving qosParam with whatever keys were put before
        // it.
        try{
            qosParam.put("mdatetime", QosService.getInstance().getMdatetime());
            qosParam.put("nonce", QosService.getInstance().getNonce());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String generatePostParam() {
        JSONObject jsonRoot = new JSONObject();

        try {
            jsonRoot.put("version", version);
            jsonRoot.put("openid", openid);
            jsonRoot.put("xid", xid);
            jsonRoot.put("appid", appid);
            jsonRoot.put("netprottype", netprottype);
            jsonRoot.put("netaccesstype", netaccesstype);
            jsonRoot.put("model", model);
            jsonRoot.put("brand", brand);
            jsonRoot.put("mobiletype", mobiletype);
            jsonRoot.put("isroot", isroot);
            jsonRoot.put("osversion", osversion);
            jsonRoot.put("ostype", ostype);
            jsonRoot.put("dbm", BaseStationManager.getInstance().getBaseStation().get("dbm"));
            jsonRoot.put("cid", BaseStationManager.getInstance().getBaseStation().get("cid"));
            jsonRoot.put("srcIp", NetUtil.getInnerIPAddress());
            jsonRoot.put("srcPublicIp", TransceiverManager.getInstance().localIp4);
            // srcIpv6, deviceId and phoneNum are always sent as empty strings.
            jsonRoot.put("srcIpv6", "");
            jsonRoot.put("deviceId", "");
            jsonRoot.put("phoneNum", "");
            jsonRoot.put("ctccToken", QosService.getInstance().getSecurityToken());
            jsonRoot.put("qosType", qosType);
            jsonRoot.put("qosParam", qosParam);

            // ips must be non-null here. netData and exterData may be null, in which case they are
            // left out of the body.
            JSONArray arrayIp = new JSONArray();
            for(String ip : ips){
                arrayIp.put(ip);
            }
            jsonRoot.put("ip", arrayIp);

            if (null != netData) {
                JSONArray arrayDetect = new JSONArray();
                // Pairs netData with ips by index and stops at the shorter list, so extra samples
                // or extra IPs get no entry.
                for (int i = 0; i < netData.size() && i < ips.size(); i++) {
                    JSONObject obj = new JSONObject();
                    float total = 0;
                    int count = 0;
                    JSONArray oneDetectData = new JSONArray();

                    String strDetectData = netData.get(i);
                    // Each sample string holds semicolon-separated numbers. Empty pieces are
                    // skipped, and a non-numeric piece throws NumberFormatException, which the
                    // JSONException handler does not catch.
                    for (String data : strDetectData.split(";")) {
                        if (data.length() >= 1) {
                            total += Float.parseFloat(data);
                            count ++;

                            oneDetectData.put(Float.parseFloat(data));
                        }
                    }

                    // Example: duration 10 and freq 1 give rawFreq 10. Samples "20;30;;40" give
                    // count 3 and total 90, so rtt is "30.0" and loss is 1 - 3/10, sent as "0.7".
                    float rawFreq = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() /
                            TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                    // loss is left out when rawFreq is not positive, and rtt is left out when no
                    // sample was parsed; both are sent as strings.
                    if (rawFreq > 0) {
                        obj.put("loss", String.valueOf(1 - count / rawFreq));
                    }
                    if (count > 0) {
                        obj.put("rtt", String.valueOf(total / count));
                    }

                    obj.put("rawData", oneDetectData);
                    obj.put("duration", String.valueOf(TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration()));
                    obj.put("freq", String.valueOf(TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq()));
                    obj.put("ip", ips.get(i));

                    arrayDetect.put(obj);
                }
                jsonRoot.put("netData", arrayDetect);
            }

            if (null != exterData){
                JSONArray arrayExter = new JSONArray();
                // exterData strings are copied into the array unchanged and in order.
                for (String data : exterData) {
                    arrayExter.put(data);
                }
                jsonRoot.put("exterData", arrayExter);
            }

        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            // Returns null rather than a partial body when a put fails.
            return null;
        }

        return jsonRoot.toString();
    }
}
