package com.cyriren.kk_image.region

import android.os.Handler
import android.os.Looper
import android.util.Log
import kc.i_2
import kc.j_2

/** A channel call run off the main thread; its reply is posted back to the main looper. */
abstract class ChannelCallTask(protected val call: i_2, protected val result: j_2.d_2) : Runnable {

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
