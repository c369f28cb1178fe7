/*
 * Int results of ability calls: 0 and 1 mean success or support, and negatives mean vendor or
 * lookup errors. ServiceManager returns VENDOR_KEY_UNKNOWN for unknown types.
 */
package com.belmeno.mgpa.superframe

/**
 * Negative codes, apart from the state values SwitchState and SupportState share the Int range
 * with.
 */
enum class SuperFrameErrorCode(val code: Int) {
    SUCCESS(0),
    SUPPORTED(1),
    SERVICE_UNAVAILABLE(-1),
    VENDOR_RESPONSE_EMPTY(-2),
    VENDOR_RESPONSE_INVALID_ACTION(-3),
    VENDOR_SUPPORT_DATA_INCORRECT(-4),
    VENDOR_SUPPORT_DATA_JSON_EXCEPTION(-5),
    VENDOR_SWITCH_STATE_DATA_INCORRECT(-6),
    VENDOR_SWITCH_STATE_JSON_EXCEPTION(-7),
    VENDOR_KEY_UNKNOWN(-8)
}
