/*
 * Wraps single values from the game into one-key JSON objects and passes their text to an
 * SdkProxy, which forwards it to the device maker's service. Scene data goes as one four-key
 * object, and free text goes unwrapped. Every sender does nothing when the proxy is null, and
 * convertFpsTarget maps the game's frame mode to a target rate.
 */
package com.tencent.vmp.gamedata;

import com.tencent.vmp.report.ReportKey;
import com.tencent.vmp.sdkproxy.SdkProxy;
import com.tencent.vmp.sdkproxy.Vivo2SdkProxy;
import com.tencent.vmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts game data into the one-object JSON the makers' services read and hands it to the proxy.
 * Data with no proxy or no key is dropped.
 */
public class GameDataSender {
    public static void sendData(String key, String value, SdkProxy proxy) {
        if (proxy == null || key == null) {
            LogUtil.log("VMPSDK", "sendData: dropped " + key);
            return;
        }
        try {
            // String.valueOf turns a null value into the text "null", so the key is still sent;
            // for example key "fps" with value "60" becomes {"fps":"60"}.
            proxy.sendData(new JSONObject().put(key, String.valueOf(value)).toString());
        } catch (JSONException e) {
            LogUtil.log("VMPSDK", "sendData: exception.");
        }
    }

    public static void sendFps(String fps, SdkProxy proxy) {
        sendData(ReportKey.FPS.getValue(), fps, proxy);
    }

    /**
     * The game's own text goes as it is.
     */
    public static void sendOtherInfo(String info, SdkProxy proxy) {
        if (proxy != null && info != null) {
            // Nothing is wrapped here, so info must already be in the form the proxy expects.
            proxy.sendData(info);
        }
    }

    public static void sendGameMode(String mode, Vivo2SdkProxy proxy) {
        // The Vivo2SdkProxy is passed on as an SdkProxy, and the key is the numeric "11" from
        // VivoGameKey, not a ReportKey name.
        sendData(VivoGameKey.GAMEMODE.getKey(), mode, proxy);
    }

    public static void sendThreadStatus(int tid, int status, SdkProxy proxy) {
        // tid 1234 with status 2 goes as {"thread_tid":"1234:2"}.
        sendData(ReportKey.THREAD_TID.getValue(), tid + ":" + status, proxy);
    }

    public static void sendScene(int sceneId, int sceneType, int sceneLevel, String sceneStartTime, SdkProxy proxy) {
        if (proxy == null) {
            return;
        }
        try {
            // The scene id sits under the "scene" key next to three fixed keys, all in one object
            // and so in one sendData call.
            JSONObject scene = new JSONObject().put(ReportKey.SCENE.getValue(), sceneId)
                    .put("scene_type", sceneType).put("scene_level", sceneLevel).put("scene_start", sceneStartTime);
            proxy.sendData(scene.toString());
        } catch (JSONException e) {
            LogUtil.log("VMPSDK", "sendScene: exception.");
        }
    }

    /**
     * HighFrameMode 1, 2 and 3 ask for 60, 90 and 120 frames; anything else is the usual 30.
     */
    public static String convertFpsTarget(String highFrameMode) {
        // String.valueOf makes null into "null", which falls to the default; " 2 " trims to "2"
        // and gives "90".
        switch (String.valueOf(highFrameMode).trim()) {
            case "1":
                return "60";
            case "2":
                return "90";
            case "3":
                return "120";
            default:
                return "30";
        }
    }
}
