package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

public class VivoKogBinderBridge extends BinderVendorBridge {
    @Override
    protected String serviceName() {
        return "vivo.gamesdk.kog";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.VIVO_KOG_BINDER;
    }
}
