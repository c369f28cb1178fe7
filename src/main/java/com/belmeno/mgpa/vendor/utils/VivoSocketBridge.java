/*
 * Socket bridge for its own local socket name, reported as VIVO_SOCKET; it inherits all sending
 * and reading.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

public class VivoSocketBridge extends SocketVendorBridge {
    @Override
    protected String socketName() {
        return "vivo.gamesdk.socket";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.VIVO_SOCKET;
    }
}
