/*
 * Drives the app's registered plugins from a test the way Dart would. call sends a method call
 * over the engine's Dart-side messenger and blocks until the plugin answers. Reply records which
 * of the three outcomes came. await idles the main looper between checks so that answers posted to
 * it arrive.
 */
package com.alletia.cyriren.plugins

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Plays the Dart side: an engine with the app's plugins, calls on their channels and the replies. */
class Dart {
    /**
     * Every generated plugin is registered on this engine, so each channel has its handler.
     */
    val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also { GeneratedPluginRegistrant.registerWith(it) }
    val side = engine.dartExecutor.dartSide

    /**
     * Collects one answer. done becomes true on any of the three outcomes, and for an error only
     * the code is kept.
     */
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { error = errorCode; done = true }
        override fun notImplemented() { notImplemented = true; done = true }
    }

    /** Calls [method] on [channel] and waits (running the main looper) up to 10 s for the reply. */
    fun call(channel: String, method: String, args: Any? = null): Reply {
        val reply = Reply()
        MethodChannel(side, channel).invokeMethod(method, args, reply)
        await { reply.done }
        return reply
    }

    companion object {
        fun await(done: () -> Boolean) {
            // 200 rounds with a 50 ms sleep each, about 10 s before the final check.
            for (i in 0 until 200) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(50)
            }
            // One last check after the loop, which fails with this message.
            assertTrue("no answer in time", done())
        }
    }
}
