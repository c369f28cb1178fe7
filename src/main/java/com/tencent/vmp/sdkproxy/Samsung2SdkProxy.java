/*
 * One shared socket proxy whose init only probes whether the service socket accepts a connection;
 * it neither stays connected nor uses the context.
 */
package com.tencent.vmp.sdkproxy;

import android.content.Context;

import com.tencent.vmp.SdkType;
import com.tencent.vmp.report.ReturnCode;

public class Samsung2SdkProxy extends SdkProxy {
    private static final Samsung2SdkProxy INSTANCE = new Samsung2SdkProxy();

    private Samsung2SdkProxy() {
        super(SdkType.SAMSUNG2.getName());
    }

    public static Samsung2SdkProxy getInstance() {
        return INSTANCE;
    }

    public ReturnCode init(Context context) {
        return checkAvailable();
    }
}
