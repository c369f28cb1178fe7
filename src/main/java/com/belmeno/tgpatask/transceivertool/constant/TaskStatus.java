/*
 * Tasks store these states as int keys through getKey(). Only REDO lets a task run again, and
 * checkState turns it back into DOING.
 */
package com.belmeno.tgpatask.transceivertool.constant;

/**
 * States of a probe task. DONE and FAILED are final; the task thread runs while any task is TODO,
 * DOING or REDO.
 */
public enum TaskStatus {
    TODO(0),
    DOING(1),
    REDO(2),
    DONE(3),
    FAILED(4);

    private final int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
