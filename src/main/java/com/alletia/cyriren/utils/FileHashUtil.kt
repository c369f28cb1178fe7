/*
 * The digests stream the file in 64 KB chunks, so memory use stays flat for large files, and any
 * read failure becomes null or -1. The folder helpers wrap java.io.File calls with return values
 * callers can test.
 */
package com.alletia.cyriren.utils

import java.io.File
import java.security.MessageDigest
import java.util.zip.CRC32

/** File digests and the file chores around them (making and deleting folders). */
object FileHashUtil {
    /** Hex md5 of the file's content; null when it can't be read. */
    @JvmStatic
    fun computeMd5(file: File): String? = runCatching {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so an MD5 result is always 32 characters.
        digest.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    @JvmStatic
    fun md5(file: File): String? = computeMd5(file)

    /** CRC32 of the file's content; -1 when it can't be read. */
    @JvmStatic
    fun checksum(path: String): Long = runCatching {
        val crc = CRC32()
        File(path).inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                crc.update(buffer, 0, n)
            }
        }
        // An empty, readable file gives 0, so only -1 marks failure.
        crc.value
    }.getOrDefault(-1L)

    /** Makes the folder, replacing a plain file of the same name. */
    @JvmStatic
    fun prepareDirectory(dir: File): Boolean {
        if (dir.isFile) dir.delete()
        // True when the folder already exists or mkdirs created it; if the plain file could not be
        // deleted, both checks fail.
        return dir.isDirectory || dir.mkdirs()
    }

    /** Deletes the file, or the folder with everything in it. */
    @JvmStatic
    fun delete(file: File): Boolean = !file.exists() || file.deleteRecursively()

    @JvmStatic
    fun deleteFile(file: File): Boolean = delete(file)
}
