// Stand-in for the game's Unreal Engine 4 activity (the host program, not rebuilt here):
// the manifest's launcher, from which the game makes its calls into the SDKs.
package com.epicgames.ue4;

import android.app.Activity;

/**
 * Empty, unlike UE4's GameActivity, a NativeActivity that runs the engine.
 */
public class GameActivity extends Activity {
}
