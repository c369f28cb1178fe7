/*
 * Every kind of result uses this one method. The top-level JSON key, such as pingMonitor, ipInfo
 * or localTaskApi, tells the kinds apart.
 */
package com.belmeno.tgpatask;

/**
 * Callback the game registers (registerCallback) or hands to a call: QoS, local-task and monitor
 * results arrive as one JSON text each.
 */
public interface VmpCallback {
    void notifySystemInfo(String json);
}
