/*
 * Keeps one shared instance. setPackageName must run before init, because init sends the name only
 * once, right after a successful connect.
 */
package com.tencent.vmp.sdkproxy;

import com.tencent.vmp.GCallBack;
import com.tencent.vmp.SdkType;
import com.tencent.vmp.report.ReturnCode;

/**
 * huawei's newer game service. It is told the game's package once connected, and tells the phone
 * info back.
 */
public class Huawei2SdkProxy extends SdkProxy {
    private static final Huawei2SdkProxy INSTANCE = new Huawei2SdkProxy();
    /**
     * Empty until set, so an init before setPackageName sends an empty package.
     */
    private String packageName = "";

    private Huawei2SdkProxy() {
        super(SdkType.HUAWEI2.getName());
    }

    public static Huawei2SdkProxy getInstance() {
        return INSTANCE;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public ReturnCode init(GCallBack callBack) {
        ReturnCode result = registerCallBack(callBack);
        if (result == ReturnCode.VMP_SUCCESS) {
            sendData("{\"package\":\"" + packageName + "\"}");
        }
        return result;
    }

    public String getPhoneInfo() {
        // Filled by the base class when the service sends a "phoneInfo" key; "None" until then.
        String info = state.get("phoneInfo");
        return info == null ? "None" : info;
    }
}
