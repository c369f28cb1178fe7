/*
 * Fills in the two members BinderVendorBridge leaves to a subclass: one fixed binder service name
 * and the matching VendorBridgeType constant.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeType;

public class XiaomiBridge extends BinderVendorBridge {
    @Override
    protected String serviceName() {
        return "xiaomi.gamesdk";
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.XIAOMI;
    }
}
