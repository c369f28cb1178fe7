/*
 * Looks up the engine's activity class by name at run time, so the SDK still loads and runs when
 * no engine is present.
 */
package com.belmeno.mgpa.toolkit.util;

import android.app.Activity;

/**
 * The game engine's main activity, found through the engine's static accessor (UE4's
 * GameActivity.Get()); null when there is no engine.
 */
public class EngineUtil {
    private static final String ENGINE_ACTIVITY = "com.epicgames.ue4.GameActivity";

    public static Activity getGameMainActivity() {
        try {
            // Get is static, which is why it is invoked with a null receiver.
            return (Activity) Class.forName(ENGINE_ACTIVITY).getMethod("Get").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
