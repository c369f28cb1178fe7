/*
 * Plain socket proxy for its service type, created per use rather than shared.
 */
package com.tencent.vmp.sdkproxy;

import com.tencent.vmp.SdkType;

/**
 * huawei's older game service.
 */
public class HuaweiSdkProxy extends SdkProxy {
    public HuaweiSdkProxy() {
        super(SdkType.HUAWEI.getName());
    }
}
