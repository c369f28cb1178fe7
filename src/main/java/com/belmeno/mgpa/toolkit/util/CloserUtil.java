/*
 * Closes any Closeable, doing nothing for null and swallowing whatever close throws, so cleanup
 * code never raises from here.
 */
package com.belmeno.mgpa.toolkit.util;

import java.io.Closeable;

public class CloserUtil {
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
