/*
 * Watches connectivity broadcasts and acts only when the network type reported by
 * NetworkUtils.getNetworkType differs from the last recorded one. On such a change it first calls
 * DnsCacheManager.onNetworkChanged and then calls onChange on each registered listener, in the
 * order they were added. The first broadcast only records the type and notifies no one. The
 * listener list is read and written only while holding the receiver's own monitor.
 */
package com.jalnovel.oversea.httpdns.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnovel.oversea.httpdns.DnsCacheManager;
import com.jalnovel.oversea.httpdns.NetworkUtils;
import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 监听网络变化情况的广播
 */
public final class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Package-private and guarded by synchronized (this) in both addListener and onReceive; it
     * keeps insertion order, which is the notification order.
     */
    List<NetworkChangeListener> mNetworkChangeListenerList = new ArrayList<>();

    /**
     * -1 means no type has been seen yet; any later value is whatever NetworkUtils.getNetworkType
     * last returned.
     */
    private volatile int mCurNetworkType = -1;

    // Returns true when the current network type differs from the last one seen;
    // the first observation only records the type.
    private boolean isNetworkChanged(Context context) {
        // A null context cannot be queried, so it is reported as a change and the recorded type is
        // left as it was.
        if (context == null) {
            return true;
        }

        int hasNetwork = NetworkUtils.getNetworkType(context);

        if (mCurNetworkType == -1) {
            mCurNetworkType = hasNetwork;
        } else {
            if (mCurNetworkType != hasNetwork) {
                mCurNetworkType = hasNetwork;
                return true;
            }
        }
        return false;
    }

    /**
     * 添加网络变化监听器
     */
    public void addListener(NetworkChangeListener listener) {
        synchronized (this) {
            // Null listeners and listeners already present by equals are dropped, so each listener
            // gets at most one onChange per change.
            if (listener != null && !mNetworkChangeListenerList.contains(listener)) {
                mNetworkChangeListenerList.add(listener);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (isNetworkChanged(context)) {
            DnsLog.d("Network change.");
            DnsCacheManager.onNetworkChanged();

            synchronized (this) {
                for (NetworkChangeListener listener : mNetworkChangeListenerList) {
                    listener.onChange();
                }
            }
        }
    }
}
