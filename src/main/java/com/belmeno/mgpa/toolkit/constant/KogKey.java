/*
 * Maps game data key numbers to their names and back.
 */
package com.belmeno.mgpa.toolkit.constant;

/**
 * Game data keys; keyStr is the key's number as a string.
 */
public enum KogKey {
    UNKNOWN(-1),
    SERVER_IP(1),
    ServerPort(2),
    SocketType(3),
    OPEN_ID(4),
    MAIN_VERCODE(5),
    FRAME_MISS(6),
    FPS_TARGET(7),
    THREAD_TID(8),
    LIGHT_THREAD_TID(9),
    MODEL_LEVEL(10),
    USERS_COUNT(11),
    NET_LATENCY(12),
    RECORDING(13),
    ROLE_OUTLINE(14),
    EFFECT_LEVEL(15),
    ROLE_STATUS(16),
    STRATEGY_CHECK(17),
    SUB_VERCODE(18);

    private final int key;

    KogKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    /**
     * For example, SERVER_IP gives "1".
     */
    public String getKeyStr() {
        return String.valueOf(key);
    }

    /**
     * Never null: an unknown code gives UNKNOWN.
     */
    public static KogKey getByKey(int key) {
        // Linear scan over values(). For example, 42 gives UNKNOWN, and -1 also gives UNKNOWN
        // through its own code.
        for (KogKey k : values()) {
            if (k.key == key) {
                return k;
            }
        }
        return UNKNOWN;
    }
}
