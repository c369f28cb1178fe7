/*
 * Parsed once for each entry of the task server's reply. AutoInitTask then passes name, id, type
 * and data to the matching task's constructor.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task of the task server's reply: {"name":..,"id":..,"type":..,"data":{..}}. data holds the
 * task's parameters as text, and "type" too, which every task checks for.
 */
public class TaskConfigSub {
    public String name = "";
    public long id = 0;
    public String type = "";
    public HashMap<String, String> data = new HashMap<String, String>();

    public boolean parseJson(JSONObject json) {
        try {
            // name, id and type are required. A missing one throws, and parseJson returns false,
            // keeping the fields read so far.
            name = json.getString("name");
            id = json.getLong("id");
            type = json.getString("type");
            // data is optional; when it is missing or not an object, nothing is added from it.
            JSONObject jsonData = json.optJSONObject("data");
            if (jsonData != null) {
                Iterator<String> it = jsonData.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Keys whose value is JSON null are skipped, so they are absent from data.
                    if (!jsonData.isNull(key)) {
                        data.put(key, jsonData.getString(key));
                    }
                }
            }
            // Added after the loop, so it overwrites any "type" key inside data with the entry's
            // own type.
            data.put("type", type);
            return true;
        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
            return false;
        }
    }
}
