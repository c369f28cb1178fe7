// Stand-in for the app build's R8 outline helper i_2 in the game's package (the host's build, not
// rebuilt here): the API-28 field write layoutInDisplayCutoutMode, outlined for older API levels.
package com.epicgames.ue4;

import android.view.WindowManager;

public final class i_2 {
    public static void a(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
