/*
 * Result codes the proxies and strategies return; each carries a fixed integer, 0 for success,
 * that getCode hands to callers.
 */
package com.tencent.vmp.report;

public enum ReturnCode {
    VMP_SUCCESS(0),
    ERROR_CONFIG_LOAD_FAILED(1),
    ERROR_MOBILE_NOT_SUPPORT_SDK(2),
    ERROR_GAME_CALLBACK_ALL_NOT_AVAILABL(3),
    ERROR_SDK_SERVICE_NOT_AVAILABLE(4),
    ERROR_SDK_NOT_CONNECTED(5),
    ERROR_STRATEGY_NOT_FOUND(6),
    ERROR_SDK_CLOSED(7);

    private final int code;

    ReturnCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
