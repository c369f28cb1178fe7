/*
 * Maps game data to numeric key strings for one maker's monitor. GameDataSender uses GAMEMODE's
 * "11", and renumbering a key changes what the monitor reads.
 */
package com.tencent.vmp.gamedata;

/**
 * The vivo monitor's JSON keys: numbers as strings, like its temperature request "10" and
 * reply "1".
 */
public enum VivoGameKey {
    SCENE("2"),
    FPS("3"),
    NETDELAY("4"),
    MODELQUALITY("5"),
    PICQUALITY("6"),
    VISIBLEPLAYER("7"),
    THREADID("8"),
    GAMEVERSION("9"),
    GAMEMODE("11");

    private final String key;

    VivoGameKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }
}
