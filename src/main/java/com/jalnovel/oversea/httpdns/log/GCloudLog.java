/*
 * Static logging front end that forwards each message to native code through JniWrapper.logWrite2,
 * tagged with a numeric level. Loading the class sets the native level to debug before any message
 * can be written. The one-letter methods each fix a level, and println maps a level code to the
 * matching method after prefixing the tag.
 */
package com.jalnovel.oversea.httpdns.log;

public class GCloudLog {
    /**
     * Levels run from 0 to 5 and are passed unchanged as ints to the native side.
     */
    public static final int LOG_LEVEL_DEBUG = 0;
    public static final int LOG_LEVEL_INFO = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_EVENT = 3;
    public static final int LOG_LEVEL_ERROR = 4;
    public static final int LOG_LEVEL_NONE = 5;

    static {
        // The static initializer runs on the class's first use, so the level is set before the
        // first logWrite2 call.
        JniWrapper.setLogLevel(LOG_LEVEL_DEBUG);
    }

    public static void d(String content) {
        JniWrapper.logWrite2(LOG_LEVEL_DEBUG, content);
    }

    public static void i(String content) {
        JniWrapper.logWrite2(LOG_LEVEL_INFO, content);
    }

    public static void w(String content) {
        JniWrapper.logWrite2(LOG_LEVEL_WARNING, content);
    }

    /**
     * e writes at LOG_LEVEL_EVENT (3) and f at LOG_LEVEL_ERROR (4); println keeps the same
     * pairing.
     */
    public static void e(String content) {
        JniWrapper.logWrite2(LOG_LEVEL_EVENT, content);
    }

    public static void f(String content) {
        JniWrapper.logWrite2(LOG_LEVEL_ERROR, content);
    }

    /**
     * Writes "[tag]msg" at the given log level; unknown levels and LOG_LEVEL_NONE are ignored.
     */
    public static void println(int logLevel, String tag, String msg) {
        // Example: println(LOG_LEVEL_WARNING, "dns", "x") writes "[dns]x" through w at level 2.
        switch(logLevel) {
            case LOG_LEVEL_DEBUG:
                GCloudLog.d("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_INFO:
                GCloudLog.i("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_WARNING:
                GCloudLog.w("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_EVENT:
                GCloudLog.e("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_ERROR:
                GCloudLog.f("[" + tag + "]" + msg);
                break;
            case LOG_LEVEL_NONE:
                break;
            default:
                break;
        }
    }
}
