/*
 * Holds the version name that init copies from DeviceInfo; gameVersion gives the initial empty
 * value until init runs.
 */
package com.alletia.cyriren.utils

/** The game's installed version (the app package's version name), read once at process start. */
object GameVersionProvider {
    private var version = ""

    /** After AbiUtil.init, which holds the app context. */
    @JvmStatic
    fun init() {
        version = DeviceInfo.installVersionName()
    }

    @JvmStatic
    fun gameVersion(): String = version
}
