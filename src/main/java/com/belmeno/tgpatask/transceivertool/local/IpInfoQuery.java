/*
 * queryIpOperatorAndAttribution returns at once and does the lookup on a new thread for each call,
 * so the answer always arrives later through the callback, on that thread. The reply is embedded
 * as JSON under data only when the request returned something. A null reply gives an answer with
 * ERROR_HTTP_RESP_NULL and no data.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.net.Uri;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONObject;

/**
 * Asks the SDK's server (https://{host}/enq/queryIpInfo?ip=..) for an ip's carrier and region and
 * answers {"ipInfo":{"code","ip","data"}} through the callback.
 */
public class IpInfoQuery {
    public void queryIpOperatorAndAttribution(final String ip, final VmpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil httpUtil = new HttpUtil();
                httpUtil.setmConnectTimeout(ConfigConsts.MAX_HTTPSTIME);
                httpUtil.setmReadTimeout(ConfigConsts.MAX_HTTPSTIME);
                // The ip is URL-encoded, so any text can be passed. The host is read from the base
                // config when the thread runs, not when the call is made.
                String url = String.format("https://%s/enq/queryIpInfo?ip=%s",
                        TransceiverManager.getInstance().getBaseConfig().getHost(), Uri.encode(ip));
                String resp = httpUtil.get(url);
                try {
                    JSONObject info = new JSONObject();
                    info.put("ip", ip);
                    if (resp == null) {
                        // code is sent as text, for example "1011" here and "0" on success.
                        info.put("code", ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr());
                    } else {
                        info.put("code", ErrorCode.SUCCESS.getKeyStr());
                        // A reply that is not a JSON object throws here and is only logged, so the
                        // game receives no answer at all.
                        info.put("data", new JSONObject(resp));
                    }
                    // A null callback still makes the request, and the result is then dropped.
                    if (callback != null) {
                        callback.notifySystemInfo(new JSONObject().put("ipInfo", info).toString());
                    }
                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "queryIpInfo failed: " + e);
                }
            }
        }, "transceiverIpInfo").start();
    }
}
