/*
 * Bridges a Flutter method channel to a native video compressor. Attaching to the engine creates
 * the channel and keeps the application context, and each incoming call is routed by method name.
 * "initialize" reads a debug flag and two JSON strings, parses the JSON with Gson, and hands the
 * results and the channel to the compressor singleton. "startCompress" passes a task id and a file
 * path to the same singleton. Each handled call replies true, or false when any step throws.
 */
package com.alletia.cyriren.plugins.video_processer

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.alletia.cyriren.plugins.video_processer.compress.DeviceBaseInfo
import com.alletia.cyriren.plugins.video_processer.compress.bean.VideoCompresserPolicy

import io.flutter.embedding.engine.plugins.FlutterPlugin

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import videocompress.VideoCompresser
import videolog.VideoLogger

class VideoProcesserPlugin: FlutterPlugin, MethodCallHandler {

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel
    /**
     * Set in onAttachedToEngine and read by onMethodCall, so calls only work after the plugin has
     * attached.
     */
    private lateinit var applicationContext : Context

    private val tag = "VideoProcesserPlugin"

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must open a channel with this exact name.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.cyriren.sirius/video_processer")
        applicationContext = flutterPluginBinding.applicationContext

        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "startCompress") {
            try {
                // A missing argument map, a missing key, or a value of the wrong type throws here,
                // and the catch block replies false.
                val param = call.arguments<Map<String, Any>>()!!
                val taskId = param["task_id"] as String
                val filePath = param["path"] as String

                VideoCompresser.getInstance(applicationContext).setCompressParam(taskId, filePath, null)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, "startCompress e=$e")
                result.success(false)
                return
            }
            // True only means the parameters were handed over without an exception; it does not
            // mean compression has finished.
            result.success(true)

        } else if (call.method == "initialize") {
            try {
                val args = call.arguments<Map<String, Any>>()!!
                val debugLog = args["debugLog"] as Boolean
                VideoLogger.setDebugLog(debugLog)
                val processPolicyJson = args["processPolicy"] as String
                val deviceInfoJson = args["deviceInfo"] as String

                VideoLogger.log(tag, "initialize args=$args")

                // Gson returns null for empty JSON, and the !! below then throws, so the call
                // replies false.
                val processPolicy: VideoCompresserPolicy? =
                    Gson().fromJson(processPolicyJson, VideoCompresserPolicy::class.java)
                val deviceInfo: DeviceBaseInfo? =
                    Gson().fromJson(deviceInfoJson, DeviceBaseInfo::class.java)

                VideoCompresser.getInstance(applicationContext)
                    .initialize(processPolicy!!, deviceInfo!!, channel)
            } catch (e : Exception) {
                Log.e(tag, "initialize e=$e")
                e.printStackTrace()
                result.success(false)
                return
            }
            result.success(true)


        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the lateinit fields keep their values until the next
        // attach.
        channel.setMethodCallHandler(null)
    }
}
