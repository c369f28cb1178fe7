/*
 * Decodes part of an image from memory described by a channel call and replies with information
 * about the resulting bitmap. decodeByAddress checks the arguments and hands them to
 * RegionDecoder.decode. deliverBitmap then builds an image-info object, caches the bitmap and
 * sends the reply through sendResult.
 */
package com.cyriren.kk_image.region

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.cyriren.kk_image.util.NativeBitmapUtil
import imagecache.BitmapCache
import imagecache.ImageInfoBuilder
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class RegionDecodeTask(
    call: MethodCall,
    result: MethodChannel.Result
) : ChannelCallTask(call, result) {

    override fun decodeByAddress() {
        val address = (call.argument<Number?>("address"))?.toLong()
        val length = call.argument<Int?>("length")
        // A missing address or length, or any missing region edge below, ends the call with an
        // empty-string success instead of an error.
        if (address == null || length == null) {
            result.success("")
            return
        }

        val left = call.argument<Int?>("left")
        val top = call.argument<Int?>("top")
        val right = call.argument<Int?>("right")
        val bottom = call.argument<Int?>("bottom")

        if (left == null || top == null || right == null || bottom == null) {
            Log.e("KKImagePlugin", "handleRegionDecodeAddr err with region left=${left}, top=${top}, right=${right}, bottom=${bottom}")
            result.success("")
            return
        }

        // Edges are absolute, so left 10, top 20, right 110 and bottom 70 give a 100 by 50 region;
        // the size, degree and threshold values that follow are optional and are passed on as null
        // when absent.
        val region = Rect(left, top, right, bottom)
        val cacheWidth = call.argument<Int?>("cacheWidth")
        val cacheHeight = call.argument<Int?>("cacheHeight")
        val degree = call.argument<Int?>("degree")
        val downSampleThreshold = call.argument<Number?>("downSampleThreshold")?.toFloat()

        val bitmap = RegionDecoder.decode(
            addr = address,
            length = length,
            rect = region,
            cacheWidth = cacheWidth,
            cacheHeight = cacheHeight,
            degree = degree,
            downSampleThreshold = downSampleThreshold
        )
        deliverBitmap(bitmap, result)
    }

    private fun deliverBitmap(bitmap: Bitmap?, result: MethodChannel.Result) {
        val resp: Any? = if (bitmap != null) {
            ImageInfoBuilder().run {
                setAddress(NativeBitmapUtil.address(bitmap))
                setFormat("rgba8888")
                setWidth(bitmap.width)
                setHeight(bitmap.height)
                // The bitmap is stored in BitmapCache under the builder's id, and
                // KKImagePlugin.releaseImage frees entries of this cache by id.
                build().also {
                    BitmapCache.put(getId(), bitmap)
                }
            }
        } else {
            Log.e("KKImagePlugin", "Region decode by addr failed")
            ""
        }

        sendResult {
            result.success(resp)
        }
    }
}
