/*
 * Maps ids to bitmaps across threads; release removes the bitmap and recycles it, and an unknown
 * id does nothing.
 */
package imagecache

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap

/** Keeps each decoded bitmap handed to Dart until Dart releases its id. */
object BitmapCache {
    private val bitmaps = ConcurrentHashMap<Long, Bitmap>()

    fun put(id: Long, bitmap: Bitmap) {
        bitmaps[id] = bitmap
    }

    fun release(id: Long) {
        bitmaps.remove(id)?.recycle()
    }
}
