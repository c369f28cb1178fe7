/*
 * Formats SDK log lines and sends each one out twice. It goes first to GCloudLog with the stack
 * trace appended, then to every registered ILogNode, which gets the plain message and the
 * throwable separately. The node list is copy-on-write, so nodes can be added while other threads
 * are writing lines.
 */
package com.jalnovel.oversea.httpdns.base.log;

import android.util.Log;

import com.jalnovel.oversea.httpdns.log.GCloudLog;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's log: formats a line, writes it to the GCloud log and hands it to each added ILogNode.
 */
public final class DnsLog {
    private static final String TAG = "HttpDns";

    private static final List<ILogNode> sLogNodes = new CopyOnWriteArrayList<>();

    public static void addLogNode(ILogNode logNode) {
        // Ignores null and any node already present (judged by equals), so adding the same node
        // twice still delivers each line only once.
        if (logNode != null && !sLogNodes.contains(logNode)) {
            sLogNodes.add(logNode);
        }
    }

    public static void d(String format, Object... args) {
        println(GCloudLog.LOG_LEVEL_DEBUG, null, format, args);
    }

    public static void w(String format, Object... args) {
        println(GCloudLog.LOG_LEVEL_WARNING, null, format, args);
    }

    public static void w(Throwable throwable, String format, Object... args) {
        println(GCloudLog.LOG_LEVEL_WARNING, throwable, format, args);
    }

    public static void e(String format, Object... args) {
        println(GCloudLog.LOG_LEVEL_ERROR, null, format, args);
    }

    public static void e(Throwable throwable, String format, Object... args) {
        println(GCloudLog.LOG_LEVEL_ERROR, throwable, format, args);
    }

    // A line without arguments is taken as it is, so a '%' in it is no format.
    private static void println(int logLevel, Throwable throwable, String format, Object... args) {
        // Locale.US keeps number formatting the same on every device; for example, %.1f of 1.5
        // gives 1.5, not 1,5.
        String message = args.length == 0 ? format : String.format(Locale.US, format, args);
        GCloudLog.println(logLevel, TAG, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
        for (ILogNode logNode : sLogNodes) {
            logNode.println(logLevel, TAG, message, throwable);
        }
    }
}
