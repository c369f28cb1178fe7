/*
 * Loads a native library with System.loadLibrary and turns the outcome into a Boolean: true once
 * loaded, false with a warning logged.
 */
package loader

import android.content.Context
import com.alletia.common.log.TLog

/** Loads a native library by name; a library that isn't there is logged, not thrown. */
object LibraryLoader {
    @JvmStatic
    fun loadLibrary(context: Context, libName: String): Boolean {
        return try {
            System.loadLibrary(libName)
            true
        } catch (e: Throwable) {
            TLog.w("LibraryLoader", "load $libName failed: $e")
            false
        }
    }
}
