/*
 * Holds the switches parsed from control JSON and answers feature checks. Each get...Available
 * method ANDs its own switch with sdk, so turning sdk off leaves the other flags untouched and
 * turning it back on restores them. parseJson can be called more than once, and each call
 * overrides only the keys present, so configs layer over the defaults and over each other. The QoS
 * part goes into a nested QosConfig that lives as long as this object.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud control switches (cloudctrl/cloud_ctrl or TGPA/.tgpacloud), for example
 * {"sdk":true,"task":true,"delayStartTime":-1,"qos":false,"localMonitor":false,"station":false,
 * "signalpipe":false,"localTaskShowToast":false,"releaseTaskFuncList":["ping"],"qosConfig":{...}}.
 * Every switch is off until a config says otherwise, and every feature is off while "sdk" is off.
 */
public class ControlConfig {
    private boolean sdk = false;
    private boolean task = false;
    private boolean qos = false;
    private boolean localMonitor = false;
    private boolean station = false;
    private boolean signalpipe = false;
    private boolean localTaskShowToast = false;
    /**
     * Defaults to -1, which per getDelayStartTime means start waits for the game's call.
     */
    private int delayStartTime = -1;
    /**
     * Empty until a config lists it. A listed value replaces the whole list and is never merged
     * with the old one.
     */
    private ArrayList<String> releaseTaskFuncList = new ArrayList<>();
    private QosConfig qosConfig = new QosConfig();

    /** Keys that are absent keep their values; false when the text does not fit the schema. */
    public boolean parseJson(JSONObject json) {
        try {
            // optBoolean falls back to the current value when the key is missing or its value is
            // not a boolean or "true"/"false" text.
            sdk = json.optBoolean("sdk", sdk);
            task = json.optBoolean("task", task);
            qos = json.optBoolean("qos", qos);
            localMonitor = json.optBoolean("localMonitor", localMonitor);
            station = json.optBoolean("station", station);
            signalpipe = json.optBoolean("signalpipe", signalpipe);
            localTaskShowToast = json.optBoolean("localTaskShowToast", localTaskShowToast);
            delayStartTime = json.optInt("delayStartTime", delayStartTime);
            // A value that is present but not an array throws JSONException, and the parse returns
            // false. Fields already set above keep their new values.
            if (json.has("releaseTaskFuncList")) {
                JSONArray list = json.getJSONArray("releaseTaskFuncList");
                ArrayList<String> funcs = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    funcs.add(list.getString(i));
                }
                // The new list is built first and swapped in only after every item is read, so a
                // failure keeps the old list.
                releaseTaskFuncList = funcs;
            }
            if (json.has("qosConfig")) {
                // The same QosConfig object is updated in place, so a reference taken earlier from
                // getQosConfig sees the change.
                qosConfig.parseJson(json.getJSONObject("qosConfig"));
            }
            return true;
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "[ControlConfig.parseJson]" + e);
            return false;
        }
    }

    public boolean getSDKAvailable() {
        return sdk;
    }

    /**
     * For example, sdk true with task false gives false, and sdk false gives false whatever task
     * is.
     */
    public boolean getTaskAvailable() {
        return sdk && task;
    }

    public boolean getQosAvailable() {
        return sdk && qos;
    }

    public boolean getLocalMonitorAvailable() {
        return sdk && localMonitor;
    }

    public boolean getStationAvailable() {
        return sdk && station;
    }

    public boolean getSignalpipeAvailable() {
        return sdk && signalpipe;
    }

    public boolean getLocalTaskShowToastAvailable() {
        return sdk && localTaskShowToast;
    }

    /** Seconds from init to start(): 0 at once, below 0 only when the game calls start(). */
    public int getDelayStartTime() {
        return delayStartTime;
    }

    public Collection<String> getReleaseTaskFuncList() {
        // Returns the live list, not a copy, so a caller that changes it changes this config until
        // a later config lists it again.
        return releaseTaskFuncList;
    }

    public QosConfig getQosConfig() {
        return qosConfig;
    }
}
