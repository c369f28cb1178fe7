/*
 * Flutter plugin on the kk_image channel that dispatches method calls. Region decoding is handed
 * to RegionTaskExecutor, which replies later, while the version, the maximum heap size and image
 * release are answered at once; unknown methods get notImplemented.
 */
package com.cyriren.kk_image

import android.os.Build
import com.cyriren.kk_image.region.RegionDecodeTask
import com.cyriren.kk_image.region.RegionTaskExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import imagecache.BitmapCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class KKImagePlugin: FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel : MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "kk_image")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "decodeImageRegion" -> {
                RegionTaskExecutor.execute(RegionDecodeTask(call, result))
            }
            "getMaxMemory" -> {
                // Runtime.maxMemory returns a Long in bytes, which is narrowed to Int before
                // sending.
                result.success(Runtime.getRuntime().maxMemory().toInt())
            }
            "releaseImage" -> {
                releaseImage(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    // 对外暴露的释放方法
    private fun releaseImage(call: MethodCall, result: MethodChannel.Result) {
        // The id is read as Number because the Flutter codec may deliver an Int or a Long, then
        // widened; a missing id skips the release but still replies success with null.
        val id = call.argument<Number?>("id")?.toLong()
        if (id != null) {
            BitmapCache.release(id)
        }
        result.success(null)
    }

}
