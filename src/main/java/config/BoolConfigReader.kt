package config

import android.content.Context
import java.io.File

/** Flags shared with the game process: one file per flag under filesDir/bool_config, content "1". */
object BoolConfigReader {
    fun readBool(context: Context, key: String): Boolean =
        runCatching { File(context.filesDir, "bool_config/$key").readText().trim() == "1" }.getOrDefault(false)
}
