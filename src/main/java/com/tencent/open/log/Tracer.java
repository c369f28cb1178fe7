/*
 * Base class for log sinks that only passes messages to the subclass's doTrace when tracing is
 * enabled and the configured level accepts the message's level. The level and enabled fields are
 * volatile, so a setter call on one thread is seen by later trace calls on others.
 */
package com.tencent.open.log;

public abstract class Tracer {
    private volatile int level = TraceLevel.DEFAULT_LEVEL;
    private volatile boolean enabled = true;
    private TraceHandler handler = TraceHandler.DEFAULT;

    public Tracer() {
        this(TraceLevel.DEFAULT_LEVEL, true, TraceHandler.DEFAULT);
    }

    public void trace(int currLevel, Thread thread, long when, String tag, String message, Throwable th) {
        // Messages rejected here never reach doTrace, so subclasses do not need to re-check the
        // level or the enabled flag.
        if (isEnabled() && TraceUtils.LevelFilter.accepts(this.level, currLevel)) {
            doTrace(currLevel, thread, when, tag, message, th);
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public TraceHandler getHandler() {
        return this.handler;
    }

    protected abstract void doTrace(int currLevel, Thread thread, long when, String tag, String message, Throwable th);

    public Tracer(int level, boolean enabled, TraceHandler handler) {
        setLevel(level);
        setEnabled(enabled);
        setHandler(handler);
    }

    public void setLevel(int level) {
        this.level = level;
        return;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        return;
    }

    public void setHandler(TraceHandler handler) {
        this.handler = handler;
        return;
    }
}
