/*
 * Bridges video feed publishing between Flutter and FeedVideoPublishManager over two channels: a
 * request channel that Dart calls into, and a second channel on which manager events flow back to
 * Dart. On attach it initialises FloatWindowManager and registers a listener that forwards each
 * (name, params) event as a method invocation. On detach it clears that listener. Both Dart calls
 * answer with a Boolean and report false rather than an error when the manager throws.
 */
package com.alletia.cyriren.plugins.feed_publish

import android.content.Context
import android.util.Log
import floatwindow.FloatWindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FeedPublishPlugin : FlutterPlugin, MethodCallHandler {
    private val tag = "FeedPublishPlugin"
    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.cyriren.sirius/feed_publish")
        applicationContext = flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
        // Any Throwable from the float window setup or listener registration is swallowed, so
        // attaching still succeeds and the request channel stays usable; if init throws, the
        // listener is never registered.
        try {
            FloatWindowManager.getInstance().init(applicationContext)

            // 视频发帖控制器
            val nativeVideoFeedPublish = MethodChannel(flutterPluginBinding.binaryMessenger, "cyriren.flutter/native_video_feed_publish")
            FeedVideoPublishManager.getInstance(applicationContext).setPublishListener { name, params -> nativeVideoFeedPublish.invokeMethod(name, params) }
        } catch (ignored: Throwable) {
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        try {
            // Clearing the listener stops events being forwarded to a channel whose engine is
            // gone.
            FeedVideoPublishManager.getInstance(applicationContext).setPublishListener(null)
        } catch (ignored: Throwable) {
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "takeOverVideoFeedPublishing" -> {
                try {
                    val param = call.arguments<Map<String, Any?>>()
                    FeedVideoPublishManager.getInstance(applicationContext).publishVideoFeed(param)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(tag, "takeOverVideoFeedPublishing e=$e")
                    // Failure is sent as success(false), not result.error, so Dart must check the
                    // returned Boolean.
                    result.success(false)
                    return
                }
                result.success(true)
;            }
            "isUploadingVideoFeed" -> {
                val enable: Boolean
                try {
                    // Only a literal true argument sets commit; null, false or any other value
                    // gives false.
                    val commit = call.arguments<Any?>() == true
                    enable = FeedVideoPublishManager.getInstance(applicationContext).isUploadingFeedVideo(commit)
                } catch (e: Exception) {
                    Log.e(tag, "isUploadingVideoFeed e=$e")
                    e.printStackTrace()
                    result.success(false)
                    return
                }
                result.success(enable)
            }
            else -> result.notImplemented()
        }
    }
}
