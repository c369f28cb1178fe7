/*
 * Receives a call's result, typed as whatever T the caller chose.
 */
package com.tencent.imsdk.android.api;

public interface IMSDKResultListener<T> {
    void onResult(T result);
}
