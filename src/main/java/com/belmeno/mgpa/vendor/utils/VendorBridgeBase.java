/*
 * Also serves as the do-nothing bridge: it ignores every request and answers every query as
 * unconnected until a subclass overrides connect. Bridges are linked through nextBridge, and
 * calling checkVendorServer on the head walks the chain by recursion until one bridge connects.
 */
package com.belmeno.mgpa.vendor.utils;

import com.belmeno.mgpa.vendor.IVendorBridge;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.HashMap;
import java.util.Map;

/**
 * One link of the bridge chain. checkVendorServer tries this bridge's connect(); on success it
 * tells the callback, else it tells the failure and hands on to the next bridge. The chain's head
 * has no callback and only hands on. A bridge that is not connected answers nothing.
 */
public class VendorBridgeBase implements IVendorBridge {
    /**
     * Public fields, set by whoever builds the chain.
     */
    public BridgeCheckCallback callback;
    public VendorBridgeBase nextBridge;

    public void checkVendorServer() {
        if (callback != null) {
            boolean connected;
            try {
                // Any Throwable from connect counts as not connected, so a reflection or socket
                // error simply moves on to the next bridge.
                connected = connect();
            } catch (Throwable t) {
                LogUtil.debug("vendor bridge %s connect exception: %s", getBridgeType().getName(), t.toString());
                connected = false;
            }
            if (connected) {
                callback.onConnectSuccess(this);
                callback.onConnectFinished();
                // Returning here means later bridges are never tried: with A failing and B
                // connecting, the callback sees fail(A), success(B), then finished.
                return;
            }
            callback.onConnectFail(this);
        }
        if (nextBridge != null) {
            nextBridge.checkVendorServer();
        } else if (callback != null) {
            // Only the last link ends a check in which every bridge failed, giving fail(A),
            // fail(B), then finished; a tail with no callback ends silently.
            callback.onConnectFinished();
        }
    }

    /**
     * Connects to the vendor service; false when the device has none.
     */
    protected boolean connect() throws Exception {
        return false;
    }

    @Override
    public VendorBridgeType getBridgeType() {
        return VendorBridgeType.NONE;
    }

    @Override
    public void updateGameInfo(int key, String value) {
    }

    @Override
    public void updateGameInfo(HashMap<Integer, String> gameInfos) {
        for (Map.Entry<Integer, String> entry : gameInfos.entrySet()) {
            updateGameInfo(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void updateGameInfoToSSP(int key, String value) {
    }

    @Override
    public void updateGameInfoToSSP(HashMap<Integer, String> gameInfos) {
        for (Map.Entry<Integer, String> entry : gameInfos.entrySet()) {
            updateGameInfoToSSP(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public boolean isSSPAvailable() {
        return false;
    }

    @Override
    public String getSystemData(VendorKey key, String request) {
        return null;
    }

    @Override
    public String getSSPHardwareData() {
        return "ERROR";
    }
}
