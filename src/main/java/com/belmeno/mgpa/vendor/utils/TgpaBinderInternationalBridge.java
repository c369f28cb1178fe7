package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

/**
 * Names the binder service gamesdk.international and reports its own bridge type; everything else
 * is inherited from BinderVendorBridge.
 */
public class TgpaBinderInternationalBridge extends BinderVendorBridge {
    @Override
    protected String serviceName() {
        return "gamesdk.international";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.TGPABINDER_INTERNATIONAL;
    }
}
