/*
 * Fixed list of device service kinds, each paired with a lowercase name string.
 */
package com.tencent.vmp;

/**
 * The phone maker's game-tuning service the SDK talks to. The names match the SDK names of the
 * remote config (its closed SDK list and its per-SDK function flags).
 */
public enum SdkType {
    UNKOWN("unknown"),
    HUAWEI("huawei"),
    HUAWEI2("huawei2"),
    SAMSUNG("samsung"),
    SAMSUNG2("samsung2"),
    VIVO("vivo"),
    VIVO2("vivo2"),
    XIAOMI("xiaomi"),
    OPPO("oppo");

    /**
     * getName returns this string, not the constant's name(): UNKOWN gives "unknown" from getName
     * but "UNKOWN" from name().
     */
    private final String name;

    SdkType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
