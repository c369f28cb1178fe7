package com.cyriren.kk_image

import android.os.Build
import com.cyriren.kk_image.region.RegionDecodeTask
import com.cyriren.kk_image.region.RegionTaskExecutor
import gc.a_2
import imagecache.BitmapCache
import kc.i_2
import kc.j_2

class KKImagePlugin: a_2, j_2.c_2 {
    private lateinit var channel : j_2

    override fun onAttachedToEngine(flutterPluginBinding: a_2.b_2) {
        channel = j_2(flutterPluginBinding.b(), "kk_image")
        channel.e(this)
    }

    override fun onDetachedFromEngine(binding: a_2.b_2) {
        channel.e(null)
    }

    override fun onMethodCall(call: i_2, result: j_2.d_2) {
        when (call.a) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "decodeImageRegion" -> {
                RegionTaskExecutor.execute(RegionDecodeTask(call, result))
            }
            "getMaxMemory" -> {
                // Long max memory is narrowed to Int; a heap limit above Int.MAX_VALUE bytes would
                // not come through intact.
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
    private fun releaseImage(call: i_2, result: j_2.d_2) {
        // The id may arrive as any Number, so it is widened to Long; a missing id still answers
        // success with null.
        val id = call.a<Number?>("id")?.toLong()
        if (id != null) {
            BitmapCache.release(id)
        }
        result.success(null)
    }

}
