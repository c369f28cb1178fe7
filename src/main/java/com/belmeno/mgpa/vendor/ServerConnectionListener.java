/*
 * Connection events named by bridge type, plus phone info keyed either by raw string or by
 * VendorKey.
 */
package com.belmeno.mgpa.vendor;

public interface ServerConnectionListener {
    void onConnectSuccess(VendorBridgeType type);

    void onConnectFinished();

    void onConnectionBroken();

    void onConnectFail();

    void onUpdatePhoneInfo(String key, String value);

    void onUpdatePhoneInfo(VendorKey key, String value);
}
