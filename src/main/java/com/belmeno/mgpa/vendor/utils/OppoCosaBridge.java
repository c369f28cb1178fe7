/*
 * Supplies only a service name and a bridge type; every request and the pushed callback data go
 * through BinderVendorBridge.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

public class OppoCosaBridge extends BinderVendorBridge {
    @Override
    protected String serviceName() {
        return "oppo.cosa";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.OPPO_COSA;
    }
}
