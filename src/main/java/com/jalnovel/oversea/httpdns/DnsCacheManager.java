/*
 * Holds the resolved address lists per host in one process-wide concurrent map; onNetworkChanged
 * drops every entry at once.
 */
package com.jalnovel.oversea.httpdns;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The resolved addresses by host name; a network change empties it, since they belong to the
 * network they were resolved on.
 */
public final class DnsCacheManager {
    private static final Map<String, List<String>> sCache = new ConcurrentHashMap<>();

    public static void onNetworkChanged() {
        sCache.clear();
    }
}
