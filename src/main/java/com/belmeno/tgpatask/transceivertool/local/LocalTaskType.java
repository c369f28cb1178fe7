/*
 * getByType matches a request's type text to a constant, skipping UNKNOWN and ignoring case. Any
 * other text, or null, gives UNKNOWN, which matches no branch in LocalTaskFactory.
 */
package com.belmeno.tgpatask.transceivertool.local;

/**
 * The "type" of a localTaskApi request: a TAPD file upload or a QoS request.
 */
public enum LocalTaskType {
    UNKNOWN(""),
    TAPD("tapd"),
    QOS("qos");

    private final String type;

    LocalTaskType(String type) {
        this.type = type;
    }

    public static LocalTaskType getByType(String type) {
        for (LocalTaskType value : values()) {
            if (value != UNKNOWN && value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
