/*
 * Null or empty paths count as missing; no file system call is made for them.
 */
package fileutil

import java.io.File

object FileChecker {
    fun exists(path: String?): Boolean = !path.isNullOrEmpty() && File(path).exists()
}
