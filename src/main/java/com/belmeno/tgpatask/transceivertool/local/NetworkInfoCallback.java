/*
 * Unlike VmpCallback, delay results arrive as a list of NetworkInfo objects rather than JSON text,
 * while bandwidth results stay JSON.
 */
package com.belmeno.tgpatask.transceivertool.local;

import java.util.ArrayList;

/**
 * The game's callback for detectBandwidthInfo, detectDelayAndPkgLossInfo and detectNetDelayInfo.
 */
public interface NetworkInfoCallback {
    void notifyBandwidth(String json);

    void notifyDelayInfo(ArrayList<NetworkInfo> list);
}
