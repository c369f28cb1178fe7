/*
 * Copies the given properties, tags them with a type and posts them to stat/report on one daemon
 * thread, so reports go out in call order and failures are only logged.
 */
package com.tencent.imsdk.android.tools;

import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends the SDK's own statistics to the IMSDK server (stat/report), one at a time, off the caller's thread. */
public class InnerStatImpl {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "imsdk-stat");
        // The thread is a daemon, so pending reports never keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    public static void report(String type, Properties props) {
        final String url = HttpUtils.serverUrl("stat/report");
        // The copy means later changes by the caller cannot alter a queued report.
        final Properties data = new Properties();
        data.putAll(props);
        data.put("type", type);
        EXECUTOR.execute(() -> {
            try {
                HttpUtils.post(url, data);
            } catch (Exception e) {
                IMLogger.w("report " + type + " failed: " + e.getMessage());
            }
        });
    }
}
