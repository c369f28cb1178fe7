/*
 * Holder of one shared handler instance, made once when the class loads.
 */
package com.tencent.open.log;

/** Where a tracer's records are handled; DEFAULT is the shared one. */
public class TraceHandler {
    public static final TraceHandler DEFAULT = new TraceHandler();
}
