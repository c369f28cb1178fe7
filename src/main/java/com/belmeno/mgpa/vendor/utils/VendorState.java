/*
 * One shared instance that holds the unique id and the support info in public volatile fields.
 */
package com.belmeno.mgpa.vendor.utils;

public class VendorState {
    private static final VendorState sInstance = new VendorState();

    public volatile String uniqueId;
    public volatile VendorSupportInfo supportInfo;

    public static VendorState getInstance() {
        return sInstance;
    }
}
