/*
 * Measures the widest display cutout rectangle of an activity's window.
 */
package notch

import android.app.Activity
import android.os.Build

/** The width of the display cutout (notch), 0 when there is none. */
object NotchHelper {
    fun getNotchWidth(activity: Activity): Int {
        // DisplayCutout exists from API 28, so older releases give 0; a window that is not yet
        // attached also gives 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0
        val cutout = activity.window?.decorView?.rootWindowInsets?.displayCutout ?: return 0
        // When there are several cutouts the widest one wins; an empty list gives 0.
        return cutout.boundingRects.maxOfOrNull { it.width() } ?: 0
    }
}
