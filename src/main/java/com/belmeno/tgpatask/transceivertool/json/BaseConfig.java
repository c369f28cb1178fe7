package com.belmeno.tgpatask.transceivertool.json;

import android.text.TextUtils;
import android.util.Log;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseConfig {
    private String host;
    private boolean ldns;
    private String v6Host;
    private String tdmPackage = "com.tdatamaster.tdm.TDataMaster";

    public BaseConfig() {
        // Field initializers run before this body whatever their textual order, so "mustfilled" is
        // replaced by ConfigConsts.QCLOUD_URL as read now; later changes to that static do not
        // reach this instance.
        cosDefaultDomain = ConfigConsts.QCLOUD_URL;
    }

    private ArrayList<String> whiteList = new ArrayList<String>();

    private String ldnsDomain = "mustfilled";
    private String cosDefaultDomain = "mustfilled";
    private String qcloudAppid = "YOUR_QCLOUD_APPID";

    public String getQcloudAppid() {
        return qcloudAppid;
    }

    public String getCosDefaultDomain() {
        return cosDefaultDomain;
    }

    public String getLdnsDomain() {
        // The default "mustfilled" is non-empty, so host is returned only after parseJson stores
        // an empty ldnsDomain.
        if (TextUtils.isEmpty(ldnsDomain)) {
            return host;
        } else {
            return ldnsDomain;
        }
    }

    public String getTdmPackage() {
        return tdmPackage;
    }

    public void setHost(String host) {
        this.host = host.replace("https://", "").replace("http://", "");
    }

    public boolean getLdnsSwitch() {
        return ldns;
    }

    public String getHost() {
        return host;
    }

    public String getV6Host() {
        // v6Host starts null, so host is returned until parseJson supplies a non-empty v6Host.
        if (TextUtils.isEmpty(v6Host)) {
            return host;
        } else {
            return v6Host;
        }
    }

    public boolean checkDetectValidByWhiteList(String domain) {
        if (domain == null)
            return false;

        // An empty whitelist, including the state before any parseJson, allows every non-null
        // domain.
        if (whiteList.size() == 0)
            return true;

        for (String host : whiteList) {
            if (host == null)
                continue;

            // "*." entries match by domain suffix, others must match exactly
            if (host.startsWith("*.")) {
                // Removing "*" turns "*.b.com" into ".b.com", so "a.b.com" matches but "b.com"
                // itself does not; this suffix test is case-sensitive, while the exact test below
                // ignores case.
                if (domain.endsWith(host.replace("*",""))) {
                    return true;
                }
            }

            else if (host.compareToIgnoreCase(domain) == 0) {
                return true;
            }
        }

        return false;
    }

    public void parseJson(String config) {
        try {
            JSONObject jsonConfig = new JSONObject(config);

            if (jsonConfig.has("host"))
                host = jsonConfig.getString("host").replace("https://", "").replace("http://", "");
            if (jsonConfig.has("ldns"))
                ldns = jsonConfig.getBoolean("ldns");
            if (jsonConfig.has("v6Host"))
                v6Host = jsonConfig.getString("v6Host").replace("https://", "").replace("http://", "");
            if (jsonConfig.has("tdmPackage"))
                tdmPackage = jsonConfig.getString("tdmPackage");
            if (jsonConfig.has("qcloudAppid"))
                qcloudAppid = jsonConfig.getString("qcloudAppid");
            if (jsonConfig.has("cosDefaultDomain"))
                cosDefaultDomain = jsonConfig.getString("cosDefaultDomain");
            if (jsonConfig.has("ldnsDomain"))
                ldnsDomain = jsonConfig.getString("ldnsDomain");
            // The whitelist is replaced, not merged, and only when the key is present; an absent
            // key keeps the previous entries.
            if (jsonConfig.has("whitelist")) {
                whiteList.clear();

                JSONArray whitelist = jsonConfig.getJSONArray("whitelist");

                for (int i = 0 ; i < whitelist.length(); i++) {
                    whiteList.add(whitelist.getString(i));
                }
            }

            String model;
            // model is not kept here but is passed on to the ReportBase singleton.
            if (jsonConfig.has("model")) {
                model = jsonConfig.getString("model");
                ReportBase.getInstance().setModel(model);
            }
        } catch (JSONException e) {
            // A malformed string or a mistyped value ends parsing at that key. Fields assigned
            // before it keep their new values, and the error goes to both the system log and
            // LogUtil.
            Log.e(ConfigConsts.LOG_TAG, "[BaseConfig.parseJson]\n" + e.toString());
            LogUtil.e(ConfigConsts.LOG_TAG, "[BaseConfig.parseJson]\n" + e.toString());
        }
    }
}
