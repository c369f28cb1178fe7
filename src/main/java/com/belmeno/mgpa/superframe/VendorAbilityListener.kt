/*
 * Receives support results and switch changes per ability, with a state and a reason.
 */
package com.belmeno.mgpa.superframe

interface VendorAbilityListener {
    fun isSupported(abilityType: VendorAbilityType, state: Int, reason: String)

    fun switchStateChange(abilityType: VendorAbilityType, state: Int, reason: String)
}
