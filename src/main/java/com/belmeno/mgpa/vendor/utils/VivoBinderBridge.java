package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

public class VivoBinderBridge extends BinderVendorBridge {
    @Override
    protected String serviceName() {
        return "vivo.gamesdk";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.VIVO_BINDER;
    }
}
