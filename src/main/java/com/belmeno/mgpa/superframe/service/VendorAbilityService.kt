/*
 * Wires vendor data to ability listeners. init() registers the listener with VendorDataObserver,
 * then starts the vendor bridge search with a listener that forwards each VendorKey update to
 * VendorDataObserver.offer.
 */
package com.belmeno.mgpa.superframe.service

import com.belmeno.mgpa.superframe.VendorAbilityListener
import com.belmeno.mgpa.superframe.VendorDataObserver
import com.belmeno.mgpa.toolkit.util.AppUtil
import com.belmeno.mgpa.toolkit.util.LogUtil
import com.belmeno.mgpa.vendor.ServerConnectionListener
import com.belmeno.mgpa.vendor.VendorBridgeManager
import com.belmeno.mgpa.vendor.VendorBridgeType
import com.belmeno.mgpa.vendor.VendorKey

/**
 * Starts the ability work: subscribes the listener to vendor data and looks for the vendor bridge
 * of the device's maker, whose data it hands to VendorDataObserver.
 */
object VendorAbilityService {
    /**
     * Only VendorKey-typed updates are forwarded. String-keyed updates, connect finish and failure
     * are ignored, and success and breakage are only logged.
     */
    private val connectionListener = object : ServerConnectionListener {
        override fun onConnectSuccess(type: VendorBridgeType) {
            LogUtil.debug("[SuperFrame] vendor bridge connected: %s", type.name)
        }

        override fun onConnectFinished() {}

        override fun onConnectionBroken() {
            LogUtil.error("[SuperFrame] vendor bridge broken")
        }

        override fun onConnectFail() {}

        override fun onUpdatePhoneInfo(key: String, value: String) {}

        override fun onUpdatePhoneInfo(key: VendorKey, value: String) {
            VendorDataObserver.offer(key, value)
        }
    }

    @JvmStatic
    fun init(listener: VendorAbilityListener) {
        // Subscribes before the bridge search starts, so the listener is in place before any
        // update can be offered.
        VendorDataObserver.subscribeSystemInfo(listener)
        VendorBridgeManager.checkAvailableVendorBridge(AppUtil.getAppContext(), connectionListener)
    }
}
