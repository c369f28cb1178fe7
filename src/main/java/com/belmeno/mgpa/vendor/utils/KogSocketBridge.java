/*
 * Socket bridge for the local socket named gamesdk.socket.kog; all sending and reading comes from
 * SocketVendorBridge.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

public class KogSocketBridge extends SocketVendorBridge {
    @Override
    protected String socketName() {
        return "gamesdk.socket.kog";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.KOGSOCKET;
    }
}
