/*
 * Guards one native logging call behind a static flag.
 */
package com.jalnovel.oversea.httpdns.test;

/**
 * JNI的wrapper，为了避免native库还没加载，而上层提前调用JNI接口导致崩溃
 * 在第一次调用JNI接口抛出Throwable后，不再调用JNI接口
 */

public final class JniWrapper {
    /**
     * Starts true and is never set back once cleared; it is not synchronized, so several threads
     * may each hit a failure before seeing false.
     */
    private static boolean sIsOnTestLogExisted = true;

    public static void OnTestLog(String message){
        try {
            if (!sIsOnTestLogExisted) {
                return;
            }
            com.jalnovel.oversea.httpdns.test.Jni.OnTestLog(message);
        } catch (Throwable th) {
            // Any Throwable, such as UnsatisfiedLinkError, is swallowed here, so callers never see
            // the failure.
            sIsOnTestLogExisted = false;
        }
    }
}
