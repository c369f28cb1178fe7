package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

/**
 * Names the binder service gamesdk.standard and reports STANDARD_BINDER_V1; everything else is
 * inherited from BinderVendorBridge.
 */
public class StandardBinderV1Bridge extends BinderVendorBridge {
    @Override
    protected String serviceName() {
        return "gamesdk.standard";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.STANDARD_BINDER_V1;
    }
}
