/*
 * Supplies only a service name and a bridge type, with no onConnected step; everything else is
 * inherited from BinderVendorBridge.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

public class SamsungInternationalBridge extends BinderVendorBridge {
    @Override
    protected String serviceName() {
        return "samsung.gamesdk";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.SAMSUNG_INTERNATIONAL;
    }
}
