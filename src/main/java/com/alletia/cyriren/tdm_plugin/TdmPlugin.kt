/*
 * Exposes a delegate over a Flutter method channel. On attach it builds the delegate from the
 * application context, with verbose logging on only when a "tdm_verbose" file exists in the app's
 * external "log" directory. Calls named "reportEvent" go to the delegate, and "setLogDebug" is
 * handled here.
 */
package com.alletia.cyriren.tdm_plugin

import android.content.Context

import androidx.annotation.Keep

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

import tdm.TdmDelegate

/**
 * Keeps the class from being removed or renamed when the code is shrunk.
 */
@Keep
class TdmPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var delegate: TdmDelegate
    private lateinit var context: Context
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(
        flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        context = flutterPluginBinding.applicationContext
        delegate = TdmDelegate(
            context = context,

            isPrintLog =
                File(context.getExternalFilesDir("log"), "tdm_verbose").exists(),
        )

        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "com.alletia.cyriren/tdm_plugin"
        )

        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The raw call and result are passed on, so replying is left to the delegate.
        when (call.method) {
            "reportEvent" -> delegate.reportEvent(call, result)
            "setLogDebug" -> {
                val debug = call.argument<Boolean>("debug")
                // Without a Boolean "debug" the reply is an error.
                if (debug != null) {
                    delegate.setLogDebug(debug)
                    result.success(true)
                } else result.error("ARG", "debug missing", null)
            }
            else -> result.notImplemented()
        }
    }
}
