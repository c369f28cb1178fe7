/*
 * Each flag is a file whose trimmed text equals "1"; a missing or unreadable file reads as false.
 * setFlag creates the folder if needed and writes "1" or "0"; readBoolean is the same check as
 * readBool.
 */
package config

import android.content.Context
import java.io.File

/** Flags shared with the game process: one file per flag under filesDir/bool_config, content "1". */
object BoolConfigReader {
    fun readBool(context: Context, key: String): Boolean =
        runCatching { File(context.filesDir, "bool_config/$key").readText().trim() == "1" }.getOrDefault(false)

    fun readBoolean(context: Context, key: String): Boolean = readBool(context, key)

    fun setFlag(context: Context, key: String, value: Boolean) {
        File(context.filesDir, "bool_config").apply { mkdirs() }.resolve(key).writeText(if (value) "1" else "0")
    }
}
