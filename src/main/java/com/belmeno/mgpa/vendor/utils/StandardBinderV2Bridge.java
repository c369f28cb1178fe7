package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

/**
 * Names the binder service gamesdk.standard.v2 and reports STANDARD_BINDER_V2; everything else is
 * inherited from BinderVendorBridge.
 */
public class StandardBinderV2Bridge extends BinderVendorBridge {
    @Override
    protected String serviceName() {
        return "gamesdk.standard.v2";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.STANDARD_BINDER_V2;
    }
}
