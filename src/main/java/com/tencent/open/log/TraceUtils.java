/*
 * Tests a record's level against a filter's bit mask.
 */
package com.tencent.open.log;

public class TraceUtils {
    public static class LevelFilter {
        /** Whether a record of level passes a filter of filterLevel (a set of TraceLevel bits). */
        public static boolean accepts(int filterLevel, int level) {
            // Example: a filter of WARN|ERROR (24) passes level 8 and rejects level 4.
            return (filterLevel & level) == level;
        }
    }
}
