/*
 * Names the two layouts an FPS strategy's config can take.
 */
package com.tencent.vmp.strategy;

/**
 * FPS: thresholds and levels come as two lists. FPS2: sixteen values, read as eight
 * (threshold, level code) pairs.
 */
public enum FpsStrategyType {
    FPS,
    FPS2
}
