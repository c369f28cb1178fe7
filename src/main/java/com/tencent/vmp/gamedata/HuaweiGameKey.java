/*
 * Maps each piece of game data to the key name that one maker's service expects. getKey returns
 * the text that goes into the sent JSON, so changing a string changes what that service receives.
 */
package com.tencent.vmp.gamedata;

/**
 * The huawei service's JSON keys.
 */
public enum HuaweiGameKey {
    ROLESTATUS("roleStatus"),
    FPS("fps"),
    BATTLE("battle"),
    SCENEID("sceneId"),
    NETLATENCY("netLatency"),
    SERVERIP("serverIp"),
    TARGETFPS("targetFps"),
    RESOLUTION("resolution"),
    PICQUALITY("picQuality"),
    USERCOUNT("userCount"),
    THREADTID("threadTid");

    private final String key;

    HuaweiGameKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }
}
