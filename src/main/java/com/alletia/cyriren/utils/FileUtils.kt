/*
 * Path helpers built on java.io.File that look only at the last name. For example, "a/b.tar.gz"
 * gives "gz", and "a.b/c" gives "".
 */
package com.alletia.cyriren.utils

import java.io.File

object FileUtils {
    /** Size in bytes; 0 when there is no such file. */
    @JvmStatic
    fun getFileSize(path: String): Long = File(path).length()

    /** The name's extension without the dot ("mp4"); "" when it has none. */
    @JvmStatic
    fun getFileExtension(path: String): String = File(path).name.substringAfterLast('.', "")
}
