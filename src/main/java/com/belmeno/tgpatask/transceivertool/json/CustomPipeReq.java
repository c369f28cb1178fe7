/*
 * Builds the JSON body of a custom request by merging caller-supplied key/value pairs with device
 * and user fields. Device fields, openid and xid are captured when the object is created, while
 * netprottype and netaccesstype are read from TransceiverManager each time generatePostParam runs.
 */
package com.belmeno.tgpatask.transceivertool.json;

import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomPipeReq {
    private HashMap<String, String> customData;

    private String openid;
    private String xid;
    private String brand = Build.BRAND;
    private String model = ReportBase.getInstance().getModel();
    private String osVersion = Build.VERSION.RELEASE;
    private String osType = "android";
    private String mobileType = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
    private String isRoot = String.valueOf(DeviceInfoUtil.isRooted());
    private String appid = TransceiverManager.getInstance().getAppContext().getPackageName();


    public CustomPipeReq(HashMap<String, String> customData){
        this.customData = customData;
        this.openid = TransceiverManager.getInstance().openid;
        this.xid = TransceiverManager.getInstance().xid;
    }

    public String generatePostParam() {
        JSONObject jsonRoot = new JSONObject();
        try {
            // ostype is written before the custom pairs, so a custom "ostype" key replaces it. The
            // device and user fields written after the pairs win over custom keys of the same
            // name.
            jsonRoot.put("ostype", osType);

            JSONObject customJson = new JSONObject(customData);
            Iterator<String> it = customJson.keys();
            String key = null;
            while (it.hasNext()) {
                key = it.next();
                // This first pass skips null values.
                if(!customJson.isNull(key)){
                    jsonRoot.put(key, customJson.getString(key));
                }
            }

            // Writes every pair again over the first pass. org.json's put with a null value
            // removes the key, so a pair mapped to null ends up absent from the body.
            for (String k : customData.keySet()) {
                jsonRoot.put(k, customData.get(k));
            }

            jsonRoot.put("osversion", osVersion);
            jsonRoot.put("brand", brand);
            jsonRoot.put("model", model);
            jsonRoot.put("mobiletype", mobileType);
            jsonRoot.put("isroot", isRoot);

            jsonRoot.put("openid", openid);
            jsonRoot.put("xid", xid);
            jsonRoot.put("appid", appid);

            jsonRoot.put("netprottype", TransceiverManager.getInstance().netprottype);
            jsonRoot.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            // Returns null instead of a partial body when a put fails.
            return null;
        }

        return jsonRoot.toString();
    }
}
