/*
 * Loads the crash handler's native library through LibraryLoader and returns its loaded-or-not
 * result.
 */
package nativecrash

import android.content.Context

/** Loads the native crash handler library early; false when it isn't there. */
object NativeCrashLoader {
    fun tryLoadEarly(context: Context): Boolean = loader.LibraryLoader.loadLibrary(context, "sentry-android")
}
