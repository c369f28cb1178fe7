/*
 * Parses a task response into a result code, message, IP and a list of TaskConfigSub entries, each
 * built by handing one array element to TaskConfigSub.parseJson.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskConfig {
    public int code = -1;
    public String message = "";
    public String ip = "";

    public List<TaskConfigSub> task = new ArrayList<TaskConfigSub>();

    public void parseJson(JSONObject jsonRoot) {
        try {
            // A missing or mistyped key stops parsing and is only logged, so code can stay -1 and
            // entries parsed before the failure remain in task.
            code = jsonRoot.getInt("code");
            message = jsonRoot.getString("message");
            ip = jsonRoot.getString("ip");

            JSONArray jsonTask = jsonRoot.getJSONArray("task");
            // Entries are appended, so parsing twice into one object accumulates both lists. A
            // non-object element fails the cast with ClassCastException, which is not caught here.
            for (int i = 0; i < jsonTask.length(); i ++) {
                TaskConfigSub taskConfig = new TaskConfigSub();
                taskConfig.parseJson((JSONObject)jsonTask.get(i));
                task.add(taskConfig);
            }

        } catch (JSONException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, e.toString());
        }
    }
}
