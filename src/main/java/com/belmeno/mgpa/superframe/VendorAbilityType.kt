/*
 * Abilities by Int type; fromType gives null for an unknown type, for example 3.
 */
package com.belmeno.mgpa.superframe

enum class VendorAbilityType(val type: Int) {
    MTKFRC(0),
    VendorFrameInterpolation(1),
    VendorSuperResolution(2);

    companion object {
        @JvmStatic
        fun fromType(type: Int): VendorAbilityType? = values().firstOrNull { it.type == type }
    }
}
