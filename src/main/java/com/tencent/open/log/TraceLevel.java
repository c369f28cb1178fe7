/*
 * Bit flags for trace levels, combined with | into filter masks.
 */
package com.tencent.open.log;

/** Trace levels, one bit each; a filter level is the set of levels it lets through. */
public class TraceLevel {
    public static final int VERBOSE = 1;
    public static final int DEBUG = 2;
    public static final int INFO = 4;
    public static final int WARN = 8;
    public static final int ERROR = 16;
    public static final int ASSERT = 32;
    /**
     * All six bits are set, giving 63, so this level lets every record through.
     */
    public static final int DEFAULT_LEVEL = VERBOSE | DEBUG | INFO | WARN | ERROR | ASSERT;
}
