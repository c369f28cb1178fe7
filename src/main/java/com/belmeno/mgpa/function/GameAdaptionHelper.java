/*
 * Gives callers one entry point to the game adaptation feature: it builds a manager class looked
 * up by name through reflection and calls its prepare method, and passes through the adaptation
 * config, the vendor config and the on/off flag kept in the shared SDK config.
 */
package com.belmeno.mgpa.function;

import com.belmeno.mgpa.gradish.AdaptionConfig;
import com.belmeno.mgpa.gradish.SdkConfigHolder;
import com.belmeno.mgpa.gradish.VendorConfig;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

import org.json.JSONObject;

/**
 * @Description: 处理游戏自适应相关接口
 */
public class GameAdaptionHelper {



    public static void checkAndStart() {
        try {
            Reflect.onClass("com.belmeno.mgpa.selfadaption.GameAdaptionManager")
                    .create()
                    .call("prepare");
        } catch (Exception e) {
            // Any exception from the lookup, construction or prepare call ends here, so
            // checkAndStart only logs a warning and returns normally.
            LogUtil.warn("gameadaption module do not exist!");
        }

    }

    public static JSONObject getConfig(){
        return AdaptionConfig.getConfig();
    }

    public static JSONObject getVendorConfig(){
        return VendorConfig.getConfig();
    }

    public static boolean isFuncOpen(){
        return SdkConfigHolder.getInstance().config.gameAdaptionEnabled;
    }

}
