/*
 * Fixes the binder service name and the bridge type; connecting, requests and the callback all
 * come from BinderVendorBridge.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

public class OppoBridge extends BinderVendorBridge {
    @Override
    protected String serviceName() {
        return "oppo.gamesdk";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.OPPO;
    }
}
