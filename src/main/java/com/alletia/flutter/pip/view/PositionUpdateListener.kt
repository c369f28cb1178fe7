/*
 * A single method, called once per move with both axes' deltas together.
 */
package com.alletia.flutter.pip.view

/** Told how far a dragged view moved since the last move. */
interface PositionUpdateListener {
    fun onPositionChanged(deltaX: Float, deltaY: Float)
}
