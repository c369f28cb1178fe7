/*
 * Each constant holds a fixed int id, returned by getKey, for use with the int-keyed game info
 * calls.
 */
package com.belmeno.mgpa.vendor;

/**
 * Game information keys sent to the vendor service.
 */
public enum GameKey {
    SCENE(101),
    FPS(102),
    OPEN_ID(103);

    private final int key;

    GameKey(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
