/*
 * Names every bridge kind; NONE is what the base bridge reports, and getName returns the
 * constant's own name.
 */
package com.belmeno.mgpa.vendor;

public enum VendorBridgeType {
    NONE, STANDARD_BINDER_V1, STANDARD_BINDER_V2, SOCKET, KOGSOCKET, XIAOMI, OPPO, OPPO_COSA, VIVO_SOCKET,
    VIVO_BINDER, VIVO_KOG_BINDER, TGPABINDER_INTERNATIONAL, TGPABINDER_COMMON, SAMSUNG_INTERNATIONAL;

    public String getName() {
        return name();
    }
}
