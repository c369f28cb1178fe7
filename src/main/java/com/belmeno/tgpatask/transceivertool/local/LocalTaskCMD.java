/*
 * getByCMD maps a request's cmd text to a constant, skipping UNKNOWN and ignoring case, so
 * "STARTQOS" matches START_QOS. Any other text, null included, gives UNKNOWN.
 */
package com.belmeno.tgpatask.transceivertool.local;

/**
 * The "cmd" of a localTaskApi request: upload files, or start or stop QoS.
 */
public enum LocalTaskCMD {
    UNKNOWN(""),
    UPLOAD_FILE("uploadFile"),
    START_QOS("startQos"),
    STOP_QOS("stopQos");

    private final String cmd;

    LocalTaskCMD(String cmd) {
        this.cmd = cmd;
    }

    public static LocalTaskCMD getByCMD(String cmd) {
        for (LocalTaskCMD value : values()) {
            if (value != UNKNOWN && value.cmd.equalsIgnoreCase(cmd)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
