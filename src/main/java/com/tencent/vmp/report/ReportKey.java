/*
 * Lists the SDK's own key names for stored and forwarded game data. getValue returns the JSON key
 * text, as GameDataSender uses for fps, scene and thread_tid. Renaming a value therefore changes
 * the key that the receiving side reads.
 */
package com.tencent.vmp.report;

/**
 * The SDK's own names for the game data it stores and forwards. The vivo and huawei services
 * take their own names, mapped in PerformanceAdjuster.
 */
public enum ReportKey {
    MODEL_LEVEL("model_level"),
    FPS_TARGET("fps_target"),
    USERS_COUNT("users_count"),
    HD_MODEL("hd_model"),
    SCENE("scene"),
    FPS("fps"),
    ROLE_STATUS("role_status"),
    NET_LATENCY("net_latency"),
    SERVER_IP("server_ip"),
    THREAD_TID("thread_tid"),
    BATTERY_TEMP("battery_temp"),
    MAIN_VERCODE("main_vercode"),
    SUB_VERCODE("sub_vercode"),
    TIME_STAMP("time_stamp"),
    FRAME_MISS("frame_miss"),
    EFFECT_LEVEL("effect_level"),
    RECORDING("recording"),
    URGENT_SIGNAL("urgent_signal");

    private final String value;

    ReportKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
