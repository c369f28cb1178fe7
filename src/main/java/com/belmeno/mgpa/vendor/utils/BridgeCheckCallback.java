/*
 * Receives the results of checking a bridge chain: success, failure and a broken link each name
 * the bridge instance, onConnectFinished ends the check, and phone info arrives later by raw id or
 * VendorKey.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.IVendorBridge;
import com.belmeno.mgpa.vendor.VendorKey;

public interface BridgeCheckCallback {
    void onConnectSuccess(IVendorBridge bridgeAdapter);

    void onConnectFinished();

    void onConnectionBroken(IVendorBridge brokenBridgeAdapter);

    void onConnectFail(IVendorBridge bridgeAdapter);

    void onUpdatePhoneInfo(String systemParamId, String systemParamData);

    void onUpdatePhoneInfo(VendorKey key, String value);
}
