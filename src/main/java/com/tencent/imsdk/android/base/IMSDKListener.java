/*
 * Generic two-way callback; IMSDKLoginBase.login2Channel uses it with a String map as T.
 */
package com.tencent.imsdk.android.base;

import com.tencent.imsdk.android.api.IMSDKResult;

/**
 * A channel's answer to the login core: onNotify hands over the channel's data, onResult a failure.
 */
public interface IMSDKListener<T> {
    void onResult(IMSDKResult result);

    void onNotify(T data);
}
