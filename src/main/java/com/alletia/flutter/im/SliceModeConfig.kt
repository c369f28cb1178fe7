/*
 * ENABLE_SLICE_MODE is a compile-time false; conchMode starts from it, but it is a mutable field
 * that Java can set.
 */
package com.alletia.flutter.im

/**
 * Slice mode: the club's .so files ship split from the app and are checked before use (SliceCommandInterceptor),
 * with the conch patches on top. This build ships them inside the app.
 */
object SliceModeConfig {
    const val ENABLE_SLICE_MODE: Boolean = false

    @JvmField
    var conchMode: Boolean = ENABLE_SLICE_MODE
}
