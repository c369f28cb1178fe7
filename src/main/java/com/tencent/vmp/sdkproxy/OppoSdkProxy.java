/*
 * One shared socket proxy for its service type, adding nothing to the base connection behaviour.
 */
package com.tencent.vmp.sdkproxy;

import com.tencent.vmp.SdkType;

public class OppoSdkProxy extends SdkProxy {
    private static final OppoSdkProxy INSTANCE = new OppoSdkProxy();

    private OppoSdkProxy() {
        super(SdkType.OPPO.getName());
    }

    public static OppoSdkProxy getInstance() {
        return INSTANCE;
    }
}
