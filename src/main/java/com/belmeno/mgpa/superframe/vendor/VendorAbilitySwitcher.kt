/*
 * Queries and toggles the vendor super-resolution and frame-interpolation abilities over whichever
 * vendor bridge is available. Each public method maps the ability to a VendorKey, builds a JSON
 * request with getAbilityActionData and sends it through getDataFromVendor. That call either
 * returns a direct reply or pushes the request and polls VendorDataObserver for the answer. The
 * reply is parsed as JSON and mapped to a state or error code. Confirmed states are published back
 * to VendorDataObserver. The switch-state methods clear the observer before sending. isSupported
 * does not.
 */
package com.belmeno.mgpa.superframe.vendor

import com.belmeno.mgpa.superframe.SuperFrameErrorCode
import com.belmeno.mgpa.superframe.SwitchState
import com.belmeno.mgpa.superframe.VendorAbilityType
import com.belmeno.mgpa.superframe.VendorDataObserver
import com.belmeno.mgpa.toolkit.util.StringUtil
import com.belmeno.mgpa.vendor.VendorBridgeManager
import com.belmeno.mgpa.vendor.VendorBridgeType
import com.belmeno.mgpa.vendor.VendorKey
import org.json.JSONObject

class VendorAbilitySwitcher {

    /**
     * Wait bound handed to VendorDataObserver.pollFirst when the reply comes back asynchronously.
     */
    private val SYNC_TIMEOUT = 500L

    /**
     * Chooses the route by bridge type and action. For VIVO_SOCKET, KOGSOCKET and SOCKET, every
     * request is pushed with updateGameInfo as a quoted JSON string, then the observer is polled.
     * For the two binder types, only set requests are pushed and polled. Every other combination,
     * including binder IS_SUPPORT and GET_SWITCH_STATE, returns getSystemData's answer directly. A
     * null result means no reply, and callers then report VENDOR_RESPONSE_EMPTY.
     */
    private fun getDataFromVendor(key: VendorKey, action: AbilityAction): String? {
        val json = getAbilityActionData(action)
        val type = VendorBridgeManager.getAvailableVendorBridgeType()
        if (type == VendorBridgeType.VIVO_SOCKET || type == VendorBridgeType.KOGSOCKET || type == VendorBridgeType.SOCKET) {
            VendorBridgeManager.updateGameInfo(key.key, StringUtil.quoteJsonString(json))
        } else if ((type == VendorBridgeType.VIVO_BINDER
                || type == VendorBridgeType.VIVO_KOG_BINDER)
            && (action == AbilityAction.SET_SWITCH_STATE_ON ||
                    action == AbilityAction.SET_SWITCH_STATE_OFF)
        ) {
            VendorBridgeManager.updateGameInfo(key.key, StringUtil.quoteJsonString(json))
        } else {
            return VendorBridgeManager.getSystemData(key, json)
        }
        // asynchronous bridges deliver the answer through the observer
        return VendorDataObserver.pollFirst(key, SYNC_TIMEOUT)
    }

    /**
     * Builds the request from AbilityKey names: an ACTION field, plus a SWITCH_STATE field for set
     * actions. For example, SET_SWITCH_STATE_OFF gives {ACTION: SET_SWITCH_STATE, SWITCH_STATE:
     * SWITCH_OFF}.
     */
    fun getAbilityActionData(action: AbilityAction): String {
        val json = JSONObject()
        when (action) {
            AbilityAction.IS_SUPPORT -> {
                json.put(AbilityKey.ACTION.key, AbilityKey.IS_SUPPORT.key)
            }
            AbilityAction.GET_SWITCH_STATE -> {
                json.put(AbilityKey.ACTION.key, AbilityKey.GET_SWITCH_STATE.key)
            }
            AbilityAction.SET_SWITCH_STATE_ON -> {
                json.put(AbilityKey.ACTION.key, AbilityKey.SET_SWITCH_STATE.key)
                    .put(AbilityKey.SWITCH_STATE.key, AbilityKey.SWITCH_ON.key)
            }
            AbilityAction.SET_SWITCH_STATE_OFF -> {
                json.put(AbilityKey.ACTION.key, AbilityKey.SET_SWITCH_STATE.key)
                    .put(AbilityKey.SWITCH_STATE.key, AbilityKey.SWITCH_OFF.key)
            }
        }
        return json.toString()
    }

    /**
     * Only the two listed abilities map to a real key. Any other ability yields UNKNOWN, which
     * each public method rejects first with VENDOR_KEY_UNKNOWN.
     */
    fun getAbilityKey(ability: VendorAbilityType): VendorKey {
        return when (ability) {
            VendorAbilityType.VendorSuperResolution -> {
                VendorKey.SuperResolution
            }
            VendorAbilityType.VendorFrameInterpolation -> {
                VendorKey.FrameInterpolation
            }
            else -> {
                VendorKey.UNKNOWN
            }
        }
    }

    /**
     * The returned Int is either a SwitchState value or a SuperFrameErrorCode code, so callers
     * read both from one number.
     */
    fun getSwitchState(ability: VendorAbilityType): Int {
        val key = getAbilityKey(ability)
        val info = VendorDataObserver

        if (key == VendorKey.UNKNOWN) {
            return SuperFrameErrorCode.VENDOR_KEY_UNKNOWN.code
        }

        // Empties the observer before the request that may be answered through it.
        info.clear()

        // The returns inside this inline block exit getSwitchState itself. A null reply skips the
        // block and falls through to the final return.
        getDataFromVendor(key, AbilityAction.GET_SWITCH_STATE)?.also { response ->

            if (response.isEmpty()) {
                return SuperFrameErrorCode.VENDOR_RESPONSE_EMPTY.code
            }

            // Malformed JSON, or a failing read of a field, lands in the catch and yields the
            // JSON-exception code.
            try {
                JSONObject(response).apply {
                    // A reply without a SWITCH_STATE field is treated as an answer to the wrong
                    // action.
                    if (!has(AbilityKey.SWITCH_STATE.key)) {
                        return SuperFrameErrorCode.VENDOR_RESPONSE_INVALID_ACTION.code
                    }

                    // The observer hears the state only when the reply is exactly SWITCH_ON or
                    // SWITCH_OFF. Any other value returns VENDOR_SWITCH_STATE_DATA_INCORRECT.
                    when (getString(AbilityKey.SWITCH_STATE.key)) {
                        AbilityKey.SWITCH_ON.key -> {
                            info.publishAbilityEnabled(key, true)
                            return SwitchState.ON.state
                        }

                        AbilityKey.SWITCH_OFF.key -> {
                            info.publishAbilityEnabled(key, false)
                            return SwitchState.OFF.state
                        }

                        else -> {
                            return SuperFrameErrorCode.VENDOR_SWITCH_STATE_DATA_INCORRECT.code
                        }
                    }
                }

            } catch (e: Exception) {
                return SuperFrameErrorCode.VENDOR_SWITCH_STATE_JSON_EXCEPTION.code
            }
        }

        // Reached only when getDataFromVendor returned null.
        return SuperFrameErrorCode.VENDOR_RESPONSE_EMPTY.code
    }

    /**
     * Asks whether the vendor offers the ability. A reply of "true" returns SUPPORTED, and a reply
     * of "false" returns SERVICE_UNAVAILABLE; both outcomes are published to the observer. Unlike
     * the switch methods, it does not clear the observer first.
     */
    fun isSupported(ability: VendorAbilityType): Int {
        val key = getAbilityKey(ability)

        if (key == VendorKey.UNKNOWN) {
            return SuperFrameErrorCode.VENDOR_KEY_UNKNOWN.code
        }

        getDataFromVendor(key, AbilityAction.IS_SUPPORT)?.also { response ->

            if (response.isEmpty()) {
                return SuperFrameErrorCode.VENDOR_RESPONSE_EMPTY.code
            }

            try {
                JSONObject(response).apply {
                    if (!has(AbilityKey.IS_SUPPORT.key)) {
                        return SuperFrameErrorCode.VENDOR_RESPONSE_INVALID_ACTION.code
                    }

                    // Compares the field as text, so only the exact strings "true" and "false" are
                    // accepted.
                    when (getString(AbilityKey.IS_SUPPORT.key)) {
                        "true" -> {
                            VendorDataObserver.publishAbilityIsSupported(key, true)
                            return SuperFrameErrorCode.SUPPORTED.code
                        }
                        "false" -> {
                            VendorDataObserver.publishAbilityIsSupported(key, false)
                            return SuperFrameErrorCode.SERVICE_UNAVAILABLE.code
                        }
                        else -> {
                            return SuperFrameErrorCode.VENDOR_SUPPORT_DATA_INCORRECT.code
                        }
                    }
                }
            } catch (e: Exception) {
                return SuperFrameErrorCode.VENDOR_SUPPORT_DATA_JSON_EXCEPTION.code
            }
        }

        return SuperFrameErrorCode.VENDOR_RESPONSE_EMPTY.code
    }

    /**
     * Sends the off command and reads SWITCH_STATE from the reply. Only a SWITCH_OFF reply
     * publishes the ability as disabled; SWITCH_ON and SWITCH_OFF replies both return SUCCESS. The
     * error paths match getSwitchState, but enum values are returned rather than codes.
     */
    fun setSwitchOff(ability: VendorAbilityType): SuperFrameErrorCode {
        val key = getAbilityKey(ability)
        val info = VendorDataObserver

        if (key == VendorKey.UNKNOWN) {
            return SuperFrameErrorCode.VENDOR_KEY_UNKNOWN
        }

        info.clear()

        getDataFromVendor(key, AbilityAction.SET_SWITCH_STATE_OFF)?.also { response ->

            if (response.isEmpty()) {
                return SuperFrameErrorCode.VENDOR_RESPONSE_EMPTY
            }

            try {
                JSONObject(response).apply {
                    if (!has(AbilityKey.SWITCH_STATE.key)) {
                        return SuperFrameErrorCode.VENDOR_RESPONSE_INVALID_ACTION
                    }

                    when (getString(AbilityKey.SWITCH_STATE.key)) {
                        AbilityKey.SWITCH_OFF.key -> {
                            info.publishAbilityEnabled(key, false)
                            return SuperFrameErrorCode.SUCCESS
                        }
                        AbilityKey.SWITCH_ON.key -> {
                            return SuperFrameErrorCode.SUCCESS
                        }
                        else -> {
                            return SuperFrameErrorCode.VENDOR_SWITCH_STATE_DATA_INCORRECT
                        }
                    }
                }
            } catch (e: Exception) {
                return SuperFrameErrorCode.VENDOR_SWITCH_STATE_JSON_EXCEPTION
            }
        }

        return SuperFrameErrorCode.VENDOR_RESPONSE_EMPTY
    }

    /**
     * Mirror of setSwitchOff for the on command: only a SWITCH_ON reply publishes the ability as
     * enabled.
     */
    fun setSwitchOn(ability: VendorAbilityType): SuperFrameErrorCode {
        val key = getAbilityKey(ability)
        val info = VendorDataObserver
        if (key == VendorKey.UNKNOWN) {
            return SuperFrameErrorCode.VENDOR_KEY_UNKNOWN
        }

        info.clear()

        getDataFromVendor(key, AbilityAction.SET_SWITCH_STATE_ON)?.also { response ->

            if (response.isEmpty()) {
                return SuperFrameErrorCode.VENDOR_RESPONSE_EMPTY
            }

            try {
                JSONObject(response).apply {
                    if (!has(AbilityKey.SWITCH_STATE.key)) {
                        return SuperFrameErrorCode.VENDOR_RESPONSE_INVALID_ACTION
                    }

                    when (getString(AbilityKey.SWITCH_STATE.key)) {
                        AbilityKey.SWITCH_ON.key -> {
                            info.publishAbilityEnabled(key, true)
                            return SuperFrameErrorCode.SUCCESS
                        }
                        AbilityKey.SWITCH_OFF.key -> {
                            return SuperFrameErrorCode.SUCCESS
                        }
                        else -> {
                            return SuperFrameErrorCode.VENDOR_SWITCH_STATE_DATA_INCORRECT
                        }
                    }
                }

            } catch (e: Exception) {
                return SuperFrameErrorCode.VENDOR_SWITCH_STATE_JSON_EXCEPTION
            }
        }

        return SuperFrameErrorCode.VENDOR_RESPONSE_EMPTY
    }
}
