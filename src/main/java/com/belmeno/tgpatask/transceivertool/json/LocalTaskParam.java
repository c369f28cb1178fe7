/*
 * Represents one local task command as type, cmd, name, action and parameters, and converts it to
 * and from JSON. Parameters live in two maps: plain values in param and JSON arrays in
 * paramArrayList. parseJson(String) keeps the raw text in data and delegates to
 * parseJson(JSONObject), which also resolves type and cmd into the LocalTaskType and LocalTaskCMD
 * enums. generateJsonStr goes the other way.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskCMD;
import com.belmeno.tgpatask.transceivertool.local.LocalTaskType;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalTaskParam {
    public String data = "";

    public LocalTaskType taskType = LocalTaskType.UNKNOWN;
    public LocalTaskCMD taskCMD = LocalTaskCMD.UNKNOWN;

    public String type = "";
    public String cmd = "";
    public String name = "";
    public String action = "start";
    public HashMap<String, String> param = new HashMap<String, String>();
    public HashMap<String, ArrayList<String>> paramArrayList = new HashMap<String, ArrayList<String>>();

    public LocalTaskParam(String type, String cmd, String name, String action, HashMap<String, String> param){
        this.type = type;
        this.cmd = cmd;
        this.name = name;
        this.action = action;
        // Stores the caller's map itself, so later puts by parseJson change that same map.
        this.param = param;
    }

    public LocalTaskParam() {}

    public static String generateJsonStr(LocalTaskParam localTaskParam){
        JSONObject jsonRoot = new JSONObject();
        try {
            // Only cmd, type, name and param are written; action, data and the enum fields are not
            // part of the output.
            jsonRoot.put("cmd", localTaskParam.cmd);
            jsonRoot.put("type", localTaskParam.type);
            jsonRoot.put("name", localTaskParam.name);

            JSONObject jsonParam = new JSONObject(localTaskParam.param);

            if (localTaskParam.paramArrayList.size() > 0) {
                for (Map.Entry<String, ArrayList<String>> entry : localTaskParam.paramArrayList.entrySet()) {
                    String key = entry.getKey();
                    JSONArray arrayData = new JSONArray();
                    for (String arrItem : entry.getValue()) {
                        arrayData.put(arrItem);
                    }
                    // An array entry is put after the string entries, so a key present in both
                    // maps ends up as the array.
                    jsonParam.put(key, arrayData);
                }
            }

            jsonRoot.put("param", jsonParam);
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return null;
        }

        return jsonRoot.toString();
    }

    public boolean parseJson(JSONObject argument) {
        try {
            // type, cmd, name and param are required. A missing one throws, and fields already
            // assigned keep their new values when false is returned.
            this.type = argument.getString("type");
            this.taskType = LocalTaskType.getByType(this.type);

            this.cmd = argument.getString("cmd");
            this.taskCMD = LocalTaskCMD.getByCMD(this.cmd);

            this.name = argument.getString("name");

            // Without an action key the previous value stays, which is "start" on a new object.
            if (argument.has("action")) {
                this.action = argument.getString("action");
            }

            JSONObject jsonParam = argument.getJSONObject("param");


            // Entries are added to the existing maps without clearing them, so parsing twice
            // merges both parameter sets.
            Iterator<String> it = jsonParam.keys();
            String key = null;
            while (it.hasNext()) {
                key = it.next();
                // Keys holding JSON null are dropped from both maps.
                if (jsonParam.isNull(key)) {
                    continue;
                }

                if (jsonParam.get(key) instanceof JSONArray) {
                    JSONArray jsonItems = jsonParam.getJSONArray(key);

                    ArrayList<String> arrData = new ArrayList<String>();
                    for (int i = 0; i < jsonItems.length(); i ++) {
                        arrData.add(jsonItems.getString(i));
                    }

                    paramArrayList.put(key, arrData);
                } else {
                    // Non-array values, such as numbers or booleans, are stored in their string
                    // form through getString.
                    param.put(key, jsonParam.getString(key));
                }
            }

        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());

            return false;
        }

        return true;
    }

    public boolean parseJson(String argument) {
        boolean parseOK = true;

        try {
            JSONObject jsonArgument = new JSONObject(argument);
            // data is set only once the text is valid JSON, but it stays set even if the
            // object-level parse then fails.
            this.data = argument;

            parseOK = this.parseJson(jsonArgument);

        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());

            return false;
        }

        return parseOK;
    }
}
