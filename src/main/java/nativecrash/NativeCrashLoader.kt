package nativecrash

import android.content.Context
import android.util.Log

/** Loads the native crash handler library early; false when it isn't there. */
object NativeCrashLoader {
    fun tryLoadEarly(context: Context): Boolean = try {
        System.loadLibrary("sentry-android")
        true
    } catch (e: UnsatisfiedLinkError) {
        Log.w("NativeCrashLoader", "no native crash library: ${e.message}")
        false
    }
}
