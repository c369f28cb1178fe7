/*
 * Reports a device as rooted when the build tags contain test-keys or an su file exists at one of
 * five fixed paths.
 */
package jailbreak

import android.content.Context
import java.io.File

/** Root check: an `su` binary on one of the usual paths, or a test-keys build. */
object JailBreakChecker {
    private val suPaths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/su")

    /**
     * Build.TAGS may be null, and == true reads that as false. The tag test runs first, so the
     * paths are probed only when it fails.
     */
    fun isJailBroken(context: Context): Boolean =
        android.os.Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
