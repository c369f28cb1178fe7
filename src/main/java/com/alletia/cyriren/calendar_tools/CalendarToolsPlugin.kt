package com.alletia.cyriren.calendar_tools

import android.content.Context
import android.util.Log
import calendar.CalendarRemindHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * flutter和原生交互，用于更新日历提醒
 */
class CalendarToolsPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private val tag = "CalendarToolsPlugin"
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context

    /**
     * The application context is kept rather than an Activity so calendar updates do not depend on
     * any screen's lifecycle.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.cyriren.sirius/calendar_tools")
        applicationContext = flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A null argument skips the update but still reports success.
        if (call.method == "updateCalendarRemind") {
            try {
                call.arguments<String>()?.let { info ->
                    CalendarRemindHelper.updateCalendarRemind(applicationContext, info)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(tag, "updateCalendarRemind e=$e")
                result.success(false)
                // Returning here keeps the result from being answered twice, which the channel
                // does not allow.
                return
            }
            result.success(true)
        } else {
            result.notImplemented()
        }
    }
}
