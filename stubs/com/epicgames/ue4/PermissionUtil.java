// Stand-in for the Unreal Engine 4 engine's Java PermissionUtil (the host program, not rebuilt here):
// the one member the game's Java code calls.
package com.epicgames.ue4;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionUtil {
    public static boolean isPermissionGranted(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
