/*
 * Lets Dart drive GVoiceImpl voice sessions: init with a server string and credentials, stop or
 * complete, destroy, and rsttRecord, which starts a recording whose results arrive later as
 * onRsttResult calls on the same channel. The plugin tracks the current Activity through the
 * ActivityAware callbacks and passes it to init. Each handled call replies success(true), or
 * success(false) on any caught failure. Results from rsttRecord are matched to their requests by
 * the seq number that Dart supplies.
 */
package com.alletia.cyriren.plugins.flutter_voice

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import gvoice.GVoiceImpl
import gvoice.RsttCallback
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FlutterVoiceSDKPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private val tag = "FlutterVoiceSDKPlugin"
    private val channelName = "plugins.cyriren.sirius/flutter_voice"
    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context
    private lateinit var gvoiceImpl: GVoiceImpl
    /**
     * Null whenever no activity is attached, including between the two halves of a config-change
     * rebind, and then init passes null.
     */
    private var activity: Activity? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.e(tag, "onAttachedToActivity")
        activity = binding.activity
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(tag, "onAttachedToEngine")
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, channelName)
        // If construction throws, gvoiceImpl stays uninitialised, and every later use throws
        // UninitializedPropertyAccessException, which each handler's catch turns into a false
        // reply.
        try {
            gvoiceImpl = GVoiceImpl()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        applicationContext = flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        Log.e(tag, "onDetachedFromActivity")
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        Log.d(tag, "onDetachedFromEngine")
        try {
            gvoiceImpl.destroy()
        } catch (t: Throwable) {
            Log.e(tag, "", t)
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> {
                try {
                    // Each value is cast with as String, so a missing key or wrong type throws and
                    // init reports false; the cast of applicationContext to Application is inside
                    // the same try.
                    val args = call.arguments() as Map<String?, Any?>
                    val serverInfo = args["server_info"] as String
                    val appid = args["appid"] as String
                    val appKey = args["app_key"] as String
                    val userId = args["user_id"] as String
                    gvoiceImpl.init(applicationContext as Application, serverInfo, activity, appid, appKey, userId)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    Log.e(tag, "gvoice init e=$t")
                    result.success(false)
                    return
                }
                result.success(true)
            }
            "destroy"->{
                Log.e(tag, "destroy")
                try {
                    gvoiceImpl.destroy()
                } catch (e: Exception) {
                    Log.e(tag, "isUploadingVideoFeed e=$e")
                    e.printStackTrace()
                    result.success(false)
                    return
                }
                result.success(true)
            }
            "stop", "complete" -> {
                try {
                    gvoiceImpl.stop()
                } catch (e: Exception) {
                    Log.e(tag, "stop e=$e")
                    e.printStackTrace()
                    result.success(false)
                    return
                }
                result.success(true)
            }
            "rsttRecord" -> {
                try {
                    val args = call.arguments() as Map<String?, Any>
                    // seq, srcLang and destLang must arrive as Dart ints that fit in 32 bits; a
                    // missing key or a value decoded as Long makes the cast throw.
                    val seq = args["seq"] as Int
                    val srcLang = args["srcLang"] as Int
                    val destLang = args["destLang"] as Int

                    // A true reply here only means rsttRecord returned without throwing, not that
                    // a result has arrived.
                    gvoiceImpl.rsttRecord(srcLang, destLang, RsttResultListener(seq, this@FlutterVoiceSDKPlugin))
                } catch (e: Exception) {
                    Log.e(tag, "isUploadingVideoFeed e=$e")
                    e.printStackTrace()
                    result.success(false)
                    return
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Declared as a nested class rather than an inner one, so it takes the plugin explicitly; it
     * can still read the plugin's private channel.
     */
    class RsttResultListener : RsttCallback {
        private val seq: Int
        private val plugin: FlutterVoiceSDKPlugin
        constructor(seq: Int, pluginInstance: FlutterVoiceSDKPlugin) {
            this.seq = seq
            plugin = pluginInstance
        }

        /**
         * For example, a recording started with seq 7 yields a map with seq 7 plus code, source,
         * result and duration, so Dart can pair the result with that request.
         */
        override fun onRsttResult(code: Int, source: String, result: String, duration: Int) {
            val ret = mutableMapOf<String, Any>()
            ret["seq"] = seq
            ret["code"] = code
            ret["result"] = result
            ret["source"] = source
            ret["duration"] = duration
            
            plugin.channel.invokeMethod("onRsttResult", ret)
        }
    }

    /**
     * Config-change rebinds clear the stored activity on detach and store the new one on reattach.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }
}
