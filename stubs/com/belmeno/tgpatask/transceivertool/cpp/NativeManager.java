// Stand-in for the tgpatask SDK's JNI wrapper, whose native library is not here. ping is done in
// Java (InetAddress.isReachable: ICMP where allowed, else a TCP echo probe); the native key for
// encrypted cloud configs can't be had, so getKey answers null and only plain-JSON configs work.
package com.belmeno.tgpatask.transceivertool.cpp;

import java.net.InetAddress;
import java.util.Locale;

public class NativeManager {
    private static final NativeManager INSTANCE = new NativeManager();

    public static NativeManager getInstance() {
        return INSTANCE;
    }

    /**
     * count probes of host, intervalMs apart, each waiting timeoutMs: one rtt in ms per probe,
     * each followed by ';' ("-1.000" when lost), or "-10" when host can't be resolved.
     */
    public String ping(String host, byte[] payload, int count, int intervalMs, int timeoutMs) {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (Exception e) {
            return "-10";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    break;
                }
            }
            long start = System.nanoTime();
            boolean reached;
            try {
                reached = address.isReachable(timeoutMs);
            } catch (Exception e) {
                reached = false;
            }
            sb.append(reached ? String.format(Locale.ENGLISH, "%.3f", (System.nanoTime() - start) / 1e6) : "-1.000").append(';');
        }
        return sb.toString();
    }

    public String getKey() {
        return null;
    }
}
