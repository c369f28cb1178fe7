/*
 * Callback that reports the result of a screenshot capture as an integer code.
 */
package com.bradetro.studio.screenshot;

public interface GameScreenshotCallback {
    /**
     * @param errorCode 0 when a screenshot was taken, -1 when the permission to detect it is missing
     */
    void onScreenCaptured(int errorCode);
}
