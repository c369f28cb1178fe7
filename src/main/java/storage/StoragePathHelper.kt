/*
 * Gives the app's files directory path under another name, by delegating to
 * StorageUtil.getRootPath.
 */
package storage

import android.content.Context

object StoragePathHelper {
    fun getFilesDirPath(context: Context): String = StorageUtil.getRootPath(context)
}
