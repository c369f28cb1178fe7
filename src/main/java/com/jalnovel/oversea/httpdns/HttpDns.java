/*
 * Starts the DNS SDK. Every init call installs the engine message channel. Only the first also
 * adds the test log node and registers a connectivity-broadcast receiver on the application
 * context. Listeners added later go to that receiver.
 */
package com.jalnovel.oversea.httpdns;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.core.ConnectivityChangeReceiver;
import com.jalnovel.oversea.httpdns.core.NetworkChangeListener;
import com.jalnovel.oversea.httpdns.platform.IMessageChannelConfig;
import com.jalnovel.oversea.httpdns.platform.Platform;
import com.jalnovel.oversea.httpdns.test.TestLogPublisher;

/**
 * The SDK's start, called by the engine glue: the engine message channel, the test log publisher
 * and the network-change receiver.
 */
public final class HttpDns {
    private static ConnectivityChangeReceiver sReceiver;

    public static synchronized void init(Context context, IMessageChannelConfig messageChannelConfig) {
        Platform.install(messageChannelConfig);
        // Guards the one-time setup, so repeated init calls never register the receiver or the log
        // node twice.
        if (sReceiver == null) {
            DnsLog.addLogNode(new TestLogPublisher());
            sReceiver = new ConnectivityChangeReceiver();
            context.getApplicationContext().registerReceiver(sReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void addNetworkChangeListener(NetworkChangeListener listener) {
        // Before init has run there is no receiver, and the listener is dropped without notice.
        if (sReceiver != null) {
            sReceiver.addListener(listener);
        }
    }
}
