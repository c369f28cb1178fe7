/*
 * A callback with no arguments, fired for each network change detected.
 */
package com.jalnovel.oversea.httpdns.core;

/**
 * Told by ConnectivityChangeReceiver when the network type changes.
 */
public interface NetworkChangeListener {
    void onChange();
}
