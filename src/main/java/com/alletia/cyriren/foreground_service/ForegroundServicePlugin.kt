/*
 * Exposes a Flutter method channel named "foreground_service" through which Dart starts or stops
 * an Android foreground service via ForegroundServiceHelper, or reads the OS release string.
 * onAttachedToEngine must run before any call, because it creates the channel and stores the
 * application context that the start and stop branches hand to the helper.
 */
package com.alletia.cyriren.foreground_service

import android.content.Context
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import service.ForegroundServiceHelper

class ForegroundServicePlugin: FlutterPlugin, MethodCallHandler {
  private val tag = "ForegroundServicePlugin"
  private lateinit var channel : MethodChannel
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "foreground_service")
    channel.setMethodCallHandler(this)
    // The application context, not an activity, is stored, so start and stop do not depend on
    // which activity is showing.
    context = flutterPluginBinding.applicationContext
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.i(tag, "onMethodCall:" + call.method)
    when (call.method){
      "getPlatformVersion" ->
        result.success("Android ${Build.VERSION.RELEASE}")
      "startService" -> {
        ForegroundServiceHelper.start(context)
        result.success(null)
      }
      "stopService" -> {
        ForegroundServiceHelper.stop(context)
        result.success(null)
      }
      else ->
        result.notImplemented()
    }
  }
}
