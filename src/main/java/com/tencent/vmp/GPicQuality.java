/*
 * Three quality levels with no data of their own; ordinal runs from HIGH at 0 to LOW at 2.
 */
package com.tencent.vmp;

/**
 * The game's picture quality levels, in the order of the effect modes.
 */
public enum GPicQuality {
    HIGH,
    MIDDLE,
    LOW
}
