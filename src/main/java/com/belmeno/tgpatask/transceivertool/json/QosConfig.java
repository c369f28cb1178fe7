/*
 * ControlConfig fills this from its qosConfig object. Each parseJson call overrides only the keys
 * present, so a later config can change one detect setting and keep the rest.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONObject;

/**
 * The QoS part of the cloud control ("qosConfig"): the carrier API to use, the ping made before a
 * request (detect, every detectFreq ms for detectDuration ms, detectTimeout ms each) and the URL
 * the carrier's security token comes from.
 */
public class QosConfig {
    private String qosType = "";
    private boolean detect = false;
    /**
     * All detect timings start at 0 and stay 0 until a config sets them; nothing here checks their
     * range.
     */
    private int detectFreq = 0;
    private int detectDuration = 0;
    private int detectTimeout = 0;
    private String securityTokenUrl = "";

    public void parseJson(JSONObject json) {
        // Missing keys keep their current values. The opt getters throw nothing, so values of the
        // wrong type fall back instead of failing the parse.
        qosType = json.optString("qosType", qosType);
        detect = json.optBoolean("detect", detect);
        detectFreq = json.optInt("detectFreq", detectFreq);
        detectDuration = json.optInt("detectDuration", detectDuration);
        detectTimeout = json.optInt("detectTimeout", detectTimeout);
        securityTokenUrl = json.optString("securityTokenUrl", securityTokenUrl);
    }

    public String getQosType() {
        return qosType;
    }

    public boolean isDetect() {
        return detect;
    }

    public int getDetectFreq() {
        return detectFreq;
    }

    public int getDetectDuration() {
        return detectDuration;
    }

    public int getDetectTimeout() {
        return detectTimeout;
    }

    public String getSecurityTokenUrl() {
        return securityTokenUrl;
    }
}
