/*
 * One shared socket proxy; its two-argument registerCallBack ignores the context and opens the
 * base connection with the callback.
 */
package com.tencent.vmp.sdkproxy;

import android.content.Context;

import com.tencent.vmp.GCallBack;
import com.tencent.vmp.SdkType;
import com.tencent.vmp.report.ReturnCode;

public class XiaomiSdkProxy extends SdkProxy {
    private static final XiaomiSdkProxy INSTANCE = new XiaomiSdkProxy();

    private XiaomiSdkProxy() {
        super(SdkType.XIAOMI.getName());
    }

    public static XiaomiSdkProxy getInstance() {
        return INSTANCE;
    }

    public ReturnCode registerCallBack(Context context, GCallBack callBack) {
        return registerCallBack(callBack);
    }
}
