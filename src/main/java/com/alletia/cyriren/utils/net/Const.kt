/*
 * With these values sdk_version reads "1_1.0.0".
 */
package com.alletia.cyriren.utils.net

/** The SDK's revision and version, sent as sdk_version ("<REVISION>_<VERSION>"). */
object Const {
    const val REVISION = "1"
    const val VERSION = "1.0.0"
}
