/*
 * Socket bridge for the local socket named gamesdk.socket, reported as SOCKET; sending and reading
 * come from SocketVendorBridge.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

public class SocketBridge extends SocketVendorBridge {
    @Override
    protected String socketName() {
        return "gamesdk.socket";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.SOCKET;
    }
}
