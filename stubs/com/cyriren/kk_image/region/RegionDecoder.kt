// Stand-in for kk_image's native region decoder: reads the encoded image that Dart put at a native address
// (through NativeBitmapUtil.NativeMemory in place of JNI), then decodes the region with BitmapRegionDecoder,
// sampled down to the cache size and rotated by degree.
package com.cyriren.kk_image.region

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import com.cyriren.kk_image.util.NativeBitmapUtil

object RegionDecoder {
    fun decode(
        addr: Long, length: Int, rect: Rect, cacheWidth: Int?, cacheHeight: Int?, degree: Int?,
        downSampleThreshold: Float?
    ): Bitmap? {
        val bytes = NativeBitmapUtil.NativeMemory.read(addr, length)
        val decoder = BitmapRegionDecoder.newInstance(bytes, 0, length) ?: return null
        val options = BitmapFactory.Options()
        var sample = 1
        while ((cacheWidth != null && rect.width() / (sample * 2) >= cacheWidth) &&
            (cacheHeight == null || rect.height() / (sample * 2) >= cacheHeight)) {
            sample *= 2
        }
        options.inSampleSize = sample
        val bitmap = try {
            decoder.decodeRegion(rect, options)
        } finally {
            decoder.recycle()
        } ?: return null
        if (degree == null || degree % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(degree.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
