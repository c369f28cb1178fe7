/*
 * Binder bridge reporting VIVO_KOG_BINDER that pushes both ConfigUtil settings to its service as
 * soon as it connects.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.VendorBridgeManager;
import com.belmeno.mgpa.vendor.VendorBridgeType;

public class VivoKogBinderBridge extends BinderVendorBridge {
    @Override
    protected String serviceName() {
        return "vivo.gamesdk.kog";
    }

    /**
     * The vivo service wants the game's permission code and flags (VendorBridgeManager.setConfigData).
     */
    @Override
    protected void onConnected() {
        // Called from connect once the service binder is stored, so both updates reach the
        // service; later ConfigUtil changes are not sent again here.
        updateGameInfo(VendorBridgeManager.CONFIG_KEY_VIVO_PERMISSION_CODE, ConfigUtil.getVivoPermissionCode());
        updateGameInfo(VendorBridgeManager.CONFIG_KEY_VIVO_GAME_FLAGS, ConfigUtil.getVivoGameFlags());
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.VIVO_KOG_BINDER;
    }
}
