/*
 * Looks among the running processes for one named exactly after the package with foreground
 * importance; no activity manager or no process list both give false.
 */
package foreground

import android.app.ActivityManager
import android.content.Context

/** Whether the app's process is the one in the foreground. */
object ForegroundChecker {
    fun isAppForeground(context: Context): Boolean {
        val am = context.getSystemService(ActivityManager::class.java) ?: return false
        return am.runningAppProcesses.orEmpty().any {
            it.processName == context.packageName &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }
}
