/*
 * An immutable value handed to the engine channel: the method name, its one string argument, and
 * whether the call runs on the engine's own thread.
 */
package com.jalnovel.oversea.httpdns.platform;

/**
 * A message to the engine: the static method of the engine's JNI class to call and its argument.
 */
public class Message {
    public final String methodName;
    public final String content;
    // Cocos only: run the call on the engine's GL thread.
    public final boolean runOnPlatformSpecificThread;

    public Message(String methodName, String content, boolean runOnPlatformSpecificThread) {
        this.methodName = methodName;
        this.content = content;
        this.runOnPlatformSpecificThread = runOnPlatformSpecificThread;
    }
}
