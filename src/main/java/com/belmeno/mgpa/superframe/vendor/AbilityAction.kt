/*
 * Operations that can be requested of a vendor ability.
 */
package com.belmeno.mgpa.superframe.vendor

enum class AbilityAction {
    IS_SUPPORT,
    GET_SWITCH_STATE,
    SET_SWITCH_STATE_ON,
    SET_SWITCH_STATE_OFF
}
