/*
 * Returns the absolute path of the app's internal files directory, which is private to the app.
 */
package storage

import android.content.Context

/** The app's own storage root (internal files dir); stores such as MMKV live under it. */
object StorageUtil {
    @JvmStatic
    fun getRootPath(context: Context): String = context.filesDir.absolutePath
}
