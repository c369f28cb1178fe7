/*
 * Receives vendor JSON responses for frame interpolation (FRC) and super resolution (SR), turns
 * them into support and switch-state events for registered listeners, and buffers each raw
 * response for callers waiting on it. offer parses a response, updates the cached flags and
 * notifies listeners synchronously, then appends the raw string to that key's queue; pollFirst
 * takes from the head, so responses are read oldest first. All state lives in this singleton until
 * clear, which empties only the queues.
 */
package com.belmeno.mgpa.superframe

import com.belmeno.mgpa.superframe.vendor.AbilityKey
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.vendor.VendorKey
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

object VendorDataObserver {
    // 通知队列
    private var sNotifyDequeFRC: LinkedBlockingDeque<String?> = LinkedBlockingDeque<String?>()
    /**
     * One unbounded queue per key, so offer never blocks; entries leave only through pollFirst or
     * clear.
     */
    private var sNotifyDequeSR: LinkedBlockingDeque<String?> = LinkedBlockingDeque<String?>()
    /**
     * Listeners are notified in registration order; a listener added twice is called twice, and
     * none is ever removed here.
     */
    private var sAbilityListenerList: MutableList<VendorAbilityListener> = ArrayList<VendorAbilityListener>()
    private var sIsSRSupported = false
    private var sIsSREnabled = false
    private var sIsFRCSupported = false
    private var sIsFRCEnabled = false
    private fun parseVendorData(dataKey: VendorKey, value: String?): SuperFrameErrorCode {
        // An empty or null response publishes nothing, though offer still queues the empty string.
        if (value == null || value.length == 0) {
            return SuperFrameErrorCode.VENDOR_RESPONSE_EMPTY
        }
        try {
            LogUtil.debug("[SuperFrame] vendor callback data key: " + dataKey.key + " , response: " + value)
            var root: JSONObject = JSONObject(value)
            // Payloads may wrap the fields in an object named by dataKey.keyStr; when that member
            // exists the search continues inside it, otherwise the top level is used.
            if (root.has(dataKey.keyStr)) root = root.getJSONObject(dataKey.keyStr)
            // The support key is checked first, so a payload carrying both keys reports only
            // support and its switch state is ignored.
            if (root.has(AbilityKey.IS_SUPPORT.key)) {
                val support: String = root.getString(AbilityKey.IS_SUPPORT.key)
                // The value is compared as text: "true" publishes supported and returns SUPPORTED,
                // "false" publishes unsupported and returns SERVICE_UNAVAILABLE, and anything
                // else, e.g. "yes", also publishes unsupported but returns a data-incorrect code.
                if ("true".equals(support)) {
                    // supported
                    publishAbilityIsSupported(dataKey, true)
                    return SuperFrameErrorCode.SUPPORTED
                } else if ("false".equals(support)) {
                    publishAbilityIsSupported(dataKey, false)
                    return SuperFrameErrorCode.SERVICE_UNAVAILABLE
                } else {
                    publishAbilityIsSupported(dataKey, false)
                    return SuperFrameErrorCode.VENDOR_SUPPORT_DATA_INCORRECT
                }
            } else if (root.has(AbilityKey.SWITCH_STATE.key)) {
                val support: String = root.getString(AbilityKey.SWITCH_STATE.key)
                // Both "true" and "false" are valid switch states and return SUCCESS; any other
                // text publishes disabled and returns a data-incorrect code.
                if ("true".equals(support)) {
                    // ability enabled
                    publishAbilityEnabled(dataKey, true)
                    return SuperFrameErrorCode.SUCCESS
                } else if ("false".equals(support)) {
                    // ability disabled
                    publishAbilityEnabled(dataKey, false)
                    return SuperFrameErrorCode.SUCCESS
                } else {
                    publishAbilityEnabled(dataKey, false)
                    return SuperFrameErrorCode.VENDOR_SWITCH_STATE_DATA_INCORRECT
                }
            }
        } catch (e: Exception) {
            // Catches malformed JSON and also any exception thrown by a listener while publishing;
            // a flag already set before that listener ran stays set.
            return SuperFrameErrorCode.VENDOR_SUPPORT_DATA_JSON_EXCEPTION
        }
        // Reached when the JSON has neither key, so nothing was published.
        return SuperFrameErrorCode.VENDOR_RESPONSE_INVALID_ACTION
    }

    /**
     * 清除所有数据
     */
    fun clear() {
        sNotifyDequeFRC.clear()
        sNotifyDequeSR.clear()
    }

    /**
     * 是否支持某个AbilityType
     */
    fun isSupported(abilityType: VendorAbilityType): Boolean {
        // Answers from the cached flags only, which stay false until a support payload is parsed;
        // other types always report false.
        when (abilityType) {
            VendorAbilityType.VendorFrameInterpolation -> return sIsFRCSupported
            VendorAbilityType.VendorSuperResolution -> return sIsSRSupported
            else -> {}
        }
        return false
    }

    /**
     * 传递厂商数据
     * @param dataKey VendorKey SR/FRC
     * @param value 数据值 json格式
     */
    fun offer(dataKey: VendorKey, value: String) {
        val ret: SuperFrameErrorCode = parseVendorData(dataKey, value)
        LogUtil.debug("[SuperFrame] vendor data key: " + dataKey.key + " , value: " + value + ", parse ret: " + ret)
        when (dataKey) {
            // The raw value is queued whatever the parse result, so pollFirst also sees empty or
            // invalid responses; other keys are dropped.
            VendorKey.FrameInterpolation -> sNotifyDequeFRC.offer(value)
            VendorKey.SuperResolution -> sNotifyDequeSR.offer(value)
            else -> {}
        }
    }

    /**
     * 订阅数据
     * @param dataKey VendorKey SR/FRC
     * @param milliSeconds 超时时间
     * @return 厂商回传的数据
     */
    @Throws(InterruptedException::class)
    fun pollFirst(dataKey: VendorKey, milliSeconds: Long): String? {
        // Waits up to milliSeconds for an entry and returns null on timeout; keys other than FRC
        // and SR return null at once without waiting.
        return when (dataKey) {
            VendorKey.FrameInterpolation ->
                sNotifyDequeFRC.pollFirst(milliSeconds, TimeUnit.MILLISECONDS)
            VendorKey.SuperResolution -> sNotifyDequeSR.pollFirst(milliSeconds, TimeUnit.MILLISECONDS)
            else -> null
        }
    }

    /**
     * 是否启用某能力
     * @param abilityType 某能力
     * @param state 该能力是否启用
     */
    @Throws(JSONException::class)
    fun publishAbilityEnabled(abilityType: VendorAbilityType, state: SwitchState, reason: String) {
        var enabled = false
        // Only ON counts as enabled; any other state stores false but is still passed to listeners
        // as its raw state value.
        if (state == SwitchState.ON) {
            enabled = true
        }
        when (abilityType) {
            VendorAbilityType.VendorFrameInterpolation -> {
                sIsFRCEnabled = enabled
                for (listener: VendorAbilityListener in sAbilityListenerList) {
                    listener.switchStateChange(
                        VendorAbilityType.VendorFrameInterpolation,
                        state.state,
                        reason
                    )
                }
            }
            VendorAbilityType.VendorSuperResolution -> {
                sIsSREnabled = enabled
                for (listener: VendorAbilityListener in sAbilityListenerList) {
                    listener.switchStateChange(
                        VendorAbilityType.VendorSuperResolution,
                        state.state,
                        reason
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * 是否支持某能力
     * @param abilityType 某能力
     * @param supported 支持状态
     */
    @Throws(JSONException::class)
    fun publishAbilityIsSupported(abilityType: VendorAbilityType, supported: Boolean, reason: String) {
        LogUtil.debug("[SuperFrame]: publish ability type: $abilityType , supported: $supported")
        val supportState: SupportState = if (supported) SupportState.SUPPORTED else SupportState.UNSUPPORTED
        when (abilityType) {
            VendorAbilityType.VendorFrameInterpolation -> {
                // The cached flag is updated before listeners run, so a listener calling
                // isSupported already sees the new value.
                sIsFRCSupported = supported
                for (listener: VendorAbilityListener in sAbilityListenerList) {
                    listener.isSupported(abilityType, supportState.state, reason)
                }
            }
            VendorAbilityType.VendorSuperResolution -> {
                sIsSRSupported = supported
                for (listener: VendorAbilityListener in sAbilityListenerList) {
                    listener.isSupported(abilityType, supportState.state, reason)
                }
            }
            else -> {}
        }
    }

    /**
     * 订阅系统信息
     */
    fun subscribeSystemInfo(listener: VendorAbilityListener?) {
        if (listener == null) {
            return
        }
        sAbilityListenerList.add(listener)
    }

    @Throws(JSONException::class)
    fun publishAbilityEnabled(vendorKey: VendorKey, enable: Boolean) {
        LogUtil.debug("[SuperFrame]: publish ability key: " + vendorKey.key + " , enabled: " + enable)
        // Events from parsed responses carry an empty reason; keys other than FRC and SR publish
        // nothing.
        val state: SwitchState = if (enable) SwitchState.ON else SwitchState.OFF
        if (vendorKey == VendorKey.FrameInterpolation) {
            publishAbilityEnabled(
                VendorAbilityType.VendorFrameInterpolation, state, ""
            )
        } else if (vendorKey == VendorKey.SuperResolution) {
            publishAbilityEnabled(
                VendorAbilityType.VendorSuperResolution, state, ""
            )
        }
    }

    @Throws(JSONException::class)
    fun publishAbilityIsSupported(vendorKey: VendorKey, supported: Boolean) {
        // Maps the vendor key to its ability type; parseVendorData calls this, so support events
        // originate from offer.
        if (vendorKey == VendorKey.FrameInterpolation) {
            publishAbilityIsSupported(
                VendorAbilityType.VendorFrameInterpolation, supported, ""
            )
        } else if (vendorKey == VendorKey.SuperResolution) {
            publishAbilityIsSupported(
                VendorAbilityType.VendorSuperResolution, supported, ""
            )
        }
    }
}
