/*
 * One instance registers a single default-network callback through the context TransceiverManager
 * holds. On every gain or loss of the default network, the callback asks TransceiverManager to
 * refresh its network info. register and unregister are synchronized and keyed on the callback
 * field, so a repeated register adds nothing and an unregister without a register does nothing.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

/**
 * Refreshes TransceiverManager's network type whenever the default network changes.
 */
public class NetworkChangeMonitor {
    private static final NetworkChangeMonitor INSTANCE = new NetworkChangeMonitor();

    private ConnectivityManager.NetworkCallback callback;

    public static NetworkChangeMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void register() {
        Context context = TransceiverManager.getInstance().getAppContext();
        // Without an app context nothing is registered; a later call can try again once
        // TransceiverManager has one.
        if (callback != null || context == null) {
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    TransceiverManager.getInstance().refreshNetworkInfo();
                }

                @Override
                public void onLost(Network network) {
                    TransceiverManager.getInstance().refreshNetworkInfo();
                }
            };
            cm.registerDefaultNetworkCallback(callback);
        } catch (Exception e) {
            // Cleared so that a failed registration does not block a later register.
            callback = null;
            LogUtil.e(ConfigConsts.LOG_TAG, "register network callback failed: " + e);
        }
    }

    public synchronized void unregister() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (callback == null || context == null) {
            return;
        }
        try {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(callback);
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "unregister network callback failed: " + e);
        }
        // Cleared even when unregistering threw, so the next register starts afresh.
        callback = null;
    }
}
