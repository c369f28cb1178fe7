/*
 * Gathers three byte counts into a map for Dart; Java heap used is the runtime's total minus free
 * memory, e.g. 64 MB total with 16 MB free gives 48 MB.
 */
package com.alletia.flutter_qapm

/** The Flutter engine's memory facts for Dart's QAPM: the Java heap and the native heap, in bytes. */
object EngineMonitor {
    fun sync(): Any? {
        val rt = Runtime.getRuntime()
        return hashMapOf(
            "javaHeapUsed" to rt.totalMemory() - rt.freeMemory(),
            "javaHeapMax" to rt.maxMemory(),
            "nativeHeapUsed" to android.os.Debug.getNativeHeapAllocatedSize()
        )
    }
}
