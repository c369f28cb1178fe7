/*
 * Holds a call's result codes and messages. The messages default to empty strings rather than
 * null, while retExtraJson stays null unless it is set.
 */
package com.tencent.imsdk.android.api;

/**
 * Result of an IMSDK call: retCode is the IMSDK code (1 is success), thirdCode and thirdMsg carry
 * the third-party or server detail, retExtraJson any data the call returns.
 */
public class IMSDKResult {
    public int retCode;
    public String retMsg = "";
    public int thirdCode;
    public String thirdMsg = "";
    public String retExtraJson;

    public IMSDKResult(int retCode) {
        this.retCode = retCode;
    }

    public IMSDKResult(int retCode, int thirdCode) {
        this(retCode);
        this.thirdCode = thirdCode;
    }

    public IMSDKResult(int retCode, String retMsg) {
        this(retCode);
        this.retMsg = retMsg;
    }

    public IMSDKResult(int retCode, int thirdCode, String thirdMsg) {
        this(retCode, thirdCode);
        // The third-party message also becomes retMsg; for example, (code, 5, "timeout") sets both
        // messages to timeout.
        this.retMsg = thirdMsg;
        this.thirdMsg = thirdMsg;
    }
}
