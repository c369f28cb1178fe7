/*
 * checkParam validates the raw request map. exceuteLocalTask takes the parsed LocalTaskParam, a
 * uuid chosen by the caller and the callback for results.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/**
 * A task the game starts through localTaskApi; both methods return an ErrorCode key.
 */
public interface ILocalTask {
    int checkParam(HashMap<String, String> param);

    int exceuteLocalTask(LocalTaskParam param, String uuid, VmpCallback callback);
}
