/*
 * The callback runs on the calling thread, with type FALLBACK on success; a throwable from the
 * build, or from that callback, leads to a call with the error.
 */
package com.alletia.cyriren.utils.net

import android.content.Context
import org.chromium.net.CronetEngine

/** Builds the Cronet engine for QUIC; answers (engine, type, null) or (null, null, error). */
object CronetHelper {
    fun initCronet(context: Context, callback: (CronetEngine?, CoreNet.CronetType?, Throwable?) -> Unit) {
        try {
            callback(CronetEngine.Builder(context).build(), CoreNet.CronetType.FALLBACK, null)
        } catch (e: Throwable) {
            callback(null, null, e)
        }
    }
}
