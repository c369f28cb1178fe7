// Stand-in for the xlog log class (com.alletia.mars.xlog, a relocated Mars xlog whose native library isn't here):
// the called member only, handing the line to the platform log.
package com.alletia.mars.xlog;

public final class Log {
    private Log() {
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
