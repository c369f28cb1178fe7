/*
 * Text keys of vendor ability messages; SWITCH_ON and SWITCH_OFF hold the values "true" and
 * "false".
 */
package com.belmeno.mgpa.superframe.vendor

enum class AbilityKey(val key: String) {
    ACTION("action"),
    IS_SUPPORT("IsSupport"),
    GET_SWITCH_STATE("GetSwitchState"),
    SET_SWITCH_STATE("SetSwitchState"),
    SWITCH_STATE("SwitchState"),
    SWITCH_ON("true"),
    SWITCH_OFF("false")
}
