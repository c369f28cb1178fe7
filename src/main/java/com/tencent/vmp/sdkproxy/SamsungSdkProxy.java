/*
 * One shared socket proxy for its service type; connecting, sending and reading all come from the
 * base class.
 */
package com.tencent.vmp.sdkproxy;

import com.tencent.vmp.SdkType;

public class SamsungSdkProxy extends SdkProxy {
    private static final SamsungSdkProxy INSTANCE = new SamsungSdkProxy();

    private SamsungSdkProxy() {
        super(SdkType.SAMSUNG.getName());
    }

    public static SamsungSdkProxy getInstance() {
        return INSTANCE;
    }
}
