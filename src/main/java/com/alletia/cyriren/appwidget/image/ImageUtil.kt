/*
 * Rounds the corners of widget images by passing the radius, as a float, to
 * CloudInfinite.getRoundedCornerBitmap.
 */
package com.alletia.cyriren.appwidget.image

import android.graphics.Bitmap
import com.alletia.avif.CloudInfinite

object ImageUtil {
    /** A copy of [bitmap] with its corners rounded by [radius] pixels. */
    fun createRoundedRectBitmap(bitmap: Bitmap, radius: Int): Bitmap = CloudInfinite.getRoundedCornerBitmap(bitmap, radius.toFloat())
}
