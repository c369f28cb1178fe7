/*
 * Subclasses do their work in decodeByAddress and reply through sendResult, which posts the reply
 * block to the main looper, where Flutter expects channel results. A Throwable escaping
 * decodeByAddress is logged and answered with success(""), so the Dart caller still gets a reply.
 */
package com.cyriren.kk_image.region

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** A channel call run off the main thread; its reply is posted back to the main looper. */
abstract class ChannelCallTask(protected val call: MethodCall, protected val result: MethodChannel.Result) : Runnable {

    abstract fun decodeByAddress()

    override fun run() {
        try {
            decodeByAddress()
        } catch (e: Throwable) {
            Log.e("KKImagePlugin", "region task failed", e)
            sendResult { result.success("") }
        }
    }

    protected fun sendResult(block: () -> Unit) {
        mainHandler.post(block)
    }

    private companion object {
        val mainHandler = Handler(Looper.getMainLooper())
    }
}
