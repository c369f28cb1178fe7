// Stand-in for the HTTP-DNS SDK's JNI wrapper of the engine's native message bridge (the native
// library is not here). The engine creates a bridge (newBridge) and gives its pointer to
// Platform.setMsgBridgePtr; notify delivers a message to the bridge at that pointer, which keeps it
// for the engine to read. No bridge at the pointer fails, as the native call would.
package com.jalnovel.oversea.httpdns.platform;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class JniWrapper {
    private static final AtomicLong sNextPtr = new AtomicLong(1);
    private static final Map<Long, List<String>> sBridges = new ConcurrentHashMap<>();

    /** The engine's part: a new message bridge, returned as its pointer. */
    public static long newBridge() {
        long ptr = sNextPtr.getAndIncrement();
        sBridges.put(ptr, new CopyOnWriteArrayList<>());
        return ptr;
    }

    /** The engine's part: the messages its bridge received. */
    public static List<String> messages(long bridgePtr) {
        return sBridges.get(bridgePtr);
    }

    static void notify(long bridgePtr, String msg) {
        List<String> bridge = sBridges.get(bridgePtr);
        if (bridge == null) {
            throw new IllegalStateException("no message bridge at " + bridgePtr);
        }
        bridge.add(msg);
    }
}
