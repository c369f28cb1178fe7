/*
 * Enum of scenes, each carrying a fixed int id read through getValue; the ids are not consecutive.
 */
package com.tencent.vmp;

/**
 * A game scene, as the game tells it to the maker's service. The values are the scene ids
 * PerformanceAdjuster uses for its own scene notices.
 */
public enum GScene {
    LOGIN(3),
    LOBBY(4),
    LOADING(5),
    SETTLEMENT(7),
    BATTLE(101);

    private final int value;

    GScene(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
