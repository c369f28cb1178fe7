/*
 * Exposes static, read-only views of SDK config and Wi-Fi state; each getter re-reads its source
 * on every access, so nothing is cached here.
 */
package com.belmeno.mgpa.function

import com.belmeno.mgpa.gradish.ConfigProvider
import com.belmeno.mgpa.gradish.SdkConfigHolder
import com.belmeno.mgpa.gradish.WifiState
import org.json.JSONObject

object BiLinkHelper {

    @JvmStatic
    val config: JSONObject
        get() = ConfigProvider.getConfigObj()

    @JvmStatic
    val isFuncOpen: Boolean
        get() = SdkConfigHolder.current().config.funcOpen

    @JvmStatic
    val isTurboRxEnable: Boolean
        get() = SdkConfigHolder.current().config.isTurboRxEnable

    /**
     * 是否投屏中
     */
    @JvmStatic
    val isWirelessDisplaying: Boolean
        get() = WifiState.instance.isWirelessDisplaying

    @JvmStatic
    val dualWifiState: Int
        get() = WifiState.instance.dualWifiState
}
