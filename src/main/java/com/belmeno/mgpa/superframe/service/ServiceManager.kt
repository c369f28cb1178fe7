/*
 * Turns Int ability types from callers into VendorAbilityType and passes each query or switch
 * request to one shared VendorAbilitySwitcher, returning its Int result.
 */
package com.belmeno.mgpa.superframe.service

import com.belmeno.mgpa.superframe.SuperFrameErrorCode
import com.belmeno.mgpa.superframe.SwitchState
import com.belmeno.mgpa.superframe.VendorAbilityType
import com.belmeno.mgpa.superframe.vendor.VendorAbilitySwitcher

/**
 * Maps an ability type to the vendor switcher.
 */
object ServiceManager {
    private val switcher = VendorAbilitySwitcher()

    @JvmStatic
    fun getAbilityState(type: Int): Int {
        // An unknown type, for example 7, returns -8 without touching the switcher.
        val ability = VendorAbilityType.fromType(type) ?: return SuperFrameErrorCode.VENDOR_KEY_UNKNOWN.code
        return switcher.getSwitchState(ability)
    }

    @JvmStatic
    fun isSupported(type: Int): Int {
        val ability = VendorAbilityType.fromType(type) ?: return SuperFrameErrorCode.VENDOR_KEY_UNKNOWN.code
        return switcher.isSupported(ability)
    }

    /**
     * Any state other than ON switches the ability off.
     */
    @JvmStatic
    fun setAbilityState(type: Int, state: Int): Int {
        val ability = VendorAbilityType.fromType(type) ?: return SuperFrameErrorCode.VENDOR_KEY_UNKNOWN.code
        // For example, state 1 switches on, and 0, 2 or -1 switch off. The result is the error
        // code's Int.
        return if (state == SwitchState.ON.state) switcher.setSwitchOn(ability).code else switcher.setSwitchOff(ability).code
    }
}
