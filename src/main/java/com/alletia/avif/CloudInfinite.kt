/*
 * Loads remote images for app-widget RemoteViews through Glide and can decode them blocking,
 * asynchronously or as a parallel batch. Every loader first passes its URL through getFinalImgUrl,
 * which can add a CDN format parameter and switch http to https. Load failures go to
 * reportIconFailed, which is gated by WidgetConfigMgr flags and limited to once per day per
 * content by MMKV keys. A one-shot background job removes dedup keys from other days. Rounded
 * background corners come either from a Glide transform or from getRoundedCornerBitmap afterwards,
 * chosen per device by config.
 */
package com.alletia.avif

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.RemoteViews

import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.Drawable2
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.utils.BackgroundExecutor
import com.alletia.cyriren.utils.DeviceUtils
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.ResourceUtil
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.ReportUtil

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.request.transition.Transition

import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

object CloudInfinite {
    const val TAG = "CloudInfinite"

    /**
     * Only a successful class lookup is cached here; after a failed Class.forName the flag stays
     * false, so the next call tries the lookup again.
     */
    private var glideModuleLoaded = false

    /** 清理 widget_fail_dedup_ 旧 key 的一次性守卫，清理失败时回滚 */
    private val cleanupScheduled = AtomicBoolean(false)

    /**
     * 调度清理 widget_fail_dedup_ 中不是当天的旧条目，避免 key 无限增长。
     * 后台线程异步执行，不阻塞主线程。失败时回滚守卫，下次调用重试。
     *
     * @param todayPrefix 当天日期（yyyyMMdd）
     */
    private fun scheduleDedupCleanup(todayPrefix: String) {
        // compareAndSet lets only one caller, across threads, schedule the job; while the flag is
        // true, every other call returns at once.
        if (!cleanupScheduled.compareAndSet(false, true)) return
        // All dates use the same yyyyMMdd length, so a prefix match keeps only today's keys: for
        // today T, widget_fail_dedup_T_42 survives and any other day's widget_fail_dedup_ key is
        // removed.
        val prefix = "widget_fail_dedup_$todayPrefix"
        BackgroundExecutor.execute {
            try {
                // The predicate only matches keys in the dedup namespace, so other MMKV entries
                // are never passed for removal.
                val removed = MMKVUtil.removeKeyContains { key ->
                    key.startsWith("widget_fail_dedup_") && !key.startsWith(prefix)
                }
                TLog.i(TAG, "cleanup old fail-dedup keys, removed=$removed")
            } catch (t: Throwable) {
                TLog.e(TAG, "cleanup fail-dedup keys err", t)
                // 清理失败，回滚守卫，下次 isFailReportDuplicated 调用时重试
                cleanupScheduled.set(false)
            }
        }
    }

    /**
     * 上报去重：同一上报内容每天只报一次。
     * 写入新 key 后会异步清理非当天的旧 key。
     */
    private fun isFailReportDuplicated(reportKey: String): Boolean {
        try {
            // Locale.US keeps the digits ASCII on any device locale, and the day boundary follows
            // the default time zone of SimpleDateFormat.
            val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
            // The key joins the day and the String hashCode of the content, so the same URL
            // reported twice on one day maps to the same key.
            val dedupKey = "widget_fail_dedup_${today}_${reportKey.hashCode()}"
            if (MMKVUtil.hasKey(dedupKey)) {
                return true
            }
            // The key is written before the event is sent, so the first call of the day returns
            // false and marks the key, and later calls that day return true.
            MMKVUtil.encodeBool(dedupKey, true)
            // MMKV 写入成功后才调度一次性清理旧 key（后台），失败时 scheduleDedupCleanup 内部回滚守卫
            scheduleDedupCleanup(today)
        } catch (t: Throwable) {
            TLog.e(TAG, "isFailReportDuplicated err", t)
        }
        return false
    }

    /**
     * The limit is 2,097,152 bytes: a 1080x540 ARGB_8888 bitmap takes 1080*540*4 = 2,332,800 bytes
     * and counts as large, while the same size in RGB_565 takes 1,166,400 bytes and does not.
     */
    internal fun isLargeBitmap(bitmap: Bitmap): Boolean = bitmap.allocationByteCount > 2 * 1024 * 1024

    /** 判断 GeneratedAppGlideModuleImpl 是否已加载（缓存结果避免重复反射） */
    private fun isGlideModuleReady(): Boolean {
        try {
            if (glideModuleLoaded) return true
            // The AVIF rewrite in getFinalImgUrl depends on this lookup finding the generated
            // Glide module class.
            Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl")
            glideModuleLoaded = true
        } catch (t: Exception) {
            TLog.e(TAG, t.message.toString(), t)
        }
        return glideModuleLoaded
    }

    /** 判断图片是否已被 Glide 缓存在磁盘中 */
    @JvmStatic
    fun hasDiskCache(context: Context, url: String): Boolean {
        // onlyRetrieveFromCache makes a cache miss fail instead of going to the network, and get()
        // blocks the calling thread until Glide finishes. The url is looked up exactly as given,
        // so a hit needs the same string the loader used.
        return try {
            val future = Glide.with(context)
                .asFile()
                .load(url)
                .skipMemoryCache(true)
                .onlyRetrieveFromCache(true)
                .submit()
            val file = future.get() as? File
            file != null && file.exists()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks run in order: master switch report_load_fail (default on), then empty extra, which is
     * what callers pass when getFinalImgUrl threw before setting the URL, then the daily dedup
     * (default on). A null scene is sent as the text "null" through the string template.
     */
    internal fun reportIconFailed(context: Context, scene: WidgetImageFailedScene?, extra: String) {
        if (!WidgetConfigMgr.optBool("report_load_fail", true)) return
        if (extra.isEmpty()) return
        if (WidgetConfigMgr.optBool("report_load_fail_dedup", true)
            && isFailReportDuplicated(extra)
        ) return
        try {
            // The device state is serialized with a new Gson on every report.
            val deviceInfoStr = Gson().toJson(DeviceUtils.collectDeviceState(context))
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "widget_icon_failed",
                    "scence" to "${scene?.name}",
                    "extra" to "$extra",
                    "desc" to deviceInfoStr
                )
            )
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    // 判断是否为可追加 imageMogr2 处理参数的 CDN 图片
    private fun isCdnImage(url: String?): Boolean {
        // Returns true only when the parsed host appears as a substring of the fixed host list and
        // the URL does not already carry an imageMogr2 query.
        if (url == null) return false
        val uri = Uri.parse(url!!)
        val host = uri.host
        return "img.cdn.example;img.cdn.example;bucket-0000000000.cos.example".contains(
            host ?: ""
        ) && !url.contains("?imageMogr2")
    }

    fun getFinalImgUrl(rawUrl: String): String {
        var rawUrl = rawUrl
        if (WidgetConfigMgr.optBool(
                "widget_avif",
                false
            ) && isCdnImage(rawUrl) && isGlideModuleReady()
        ) {
            rawUrl = "$rawUrl?imageMogr2/format/avif"
        } else if (isCdnImage(rawUrl) && (rawUrl.endsWith(".png") || rawUrl.endsWith(".jpg") || rawUrl.endsWith(
                ".jpeg"
            ))
        ) {
            rawUrl = "$rawUrl?imageMogr2/format/webp"
        }
        var finalRawUrl = rawUrl
        if (WidgetConfigMgr.optBool(
                "avatar_https",
                true
            ) && finalRawUrl!!.startsWith("http://")
        ) {
            finalRawUrl =
                finalRawUrl.replace("http://", "https://")
        }
        return finalRawUrl
    }

    /**
     * get bitmap synchronized
     */
    @Deprecated(
        "replace by syncGetBitmapV2", replaceWith = ReplaceWith("syncGetBitmapV2"),
        DeprecationLevel.WARNING
    )
    /**
     * Blocks the caller until Glide returns a size-by-size bitmap or fails. Any Throwable is
     * logged, reported with the rewritten URL, and turned into null.
     */
    fun syncGetBitmap(
        context: Context, avatar: String, size: Int,
        skipMemoryCache: Boolean = false, scene: WidgetImageFailedScene? = null,
        timeout: Int = 5000, noCrop: Boolean = false
    ): Bitmap? {

        var finalUrl = ""
        try {
            finalUrl = getFinalImgUrl(avatar)
            // CenterCrop first fills the square and CircleCrop then masks it to a circle; noCrop
            // instead fits the whole image inside the square.
            val transforms = if (noCrop) arrayOf(FitCenter()) else arrayOf(
                CenterCrop(),
                CircleCrop()
            )
            val request =
                Glide.with(context).asBitmap().load(finalUrl)
                    .skipMemoryCache(skipMemoryCache).timeout(timeout)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).override(size, size)
                    .transform(*transforms)

            // submit(size, size).get() waits on the calling thread, and timeout is passed to Glide
            // in milliseconds.
            val bitmap = request.submit(size, size).get()
            TLog.d(
                TAG,
                "sync get bmp size ${bitmap.width} x ${bitmap.height} finalUrl:$finalUrl with timeout $timeout noCrop:$noCrop"
            )
            return bitmap
        } catch (t: Throwable) {
            TLog.e(TAG, "sync get bmp failed ${t.message} \n $finalUrl")
            reportIconFailed(context, scene, finalUrl)
        }
        return null
    }

    /**
     * Blocking loader like syncGetBitmap, without circle cropping. When both are given, radius
     * takes precedence over noCrop.
     */
    fun syncGetBitmapV2(
        context: Context, avatar: String, width: Int? = null, height: Int? = null,
        skipMemoryCache: Boolean = false, scene: WidgetImageFailedScene?, radius: Int? = null,
        timeout: Int = 5000, noCrop: Boolean = false
    ): Bitmap? {
        var finalUrl = ""
        try {

            // radius > 0 gives CenterCrop plus RoundedCorners; otherwise noCrop gives FitCenter;
            // otherwise only CenterCrop.
            val transforms = if (radius != null && radius > 0) arrayOf(
                CenterCrop(),
                RoundedCorners(radius)
            ) else if (noCrop) arrayOf(FitCenter()) else
                arrayOf(CenterCrop())

            val displayMetrics = context.resources.displayMetrics
            val widthPixels = width ?: displayMetrics.widthPixels
            // The local height shadows the parameter. With no sizes on a 1080-pixel-wide screen,
            // the request is 1080x540.
            val height = height ?: (widthPixels / 2)

            // The URL is rewritten after the transforms are built; if this throws, finalUrl stays
            // empty and reportIconFailed skips the report.
            finalUrl = getFinalImgUrl(avatar)

            val bitmap =
                Glide.with(context)
                    .asBitmap().load(finalUrl)
                    .downsample(DownsampleStrategy.FIT_CENTER)
                    .skipMemoryCache(skipMemoryCache).timeout(timeout)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(*transforms)
                    .override(widthPixels, height)
                    .submit(widthPixels, height)
                    .get()
            TLog.d(
                TAG,
                "sync get bmp size ${bitmap.width} x ${bitmap.height} width:$widthPixels height:$height finalUrl:$finalUrl"
            )
            return bitmap
        } catch (t: Throwable) {
            TLog.e(TAG, "sync get bmp failed ${t.message} \n $finalUrl")
            reportIconFailed(context, scene, finalUrl)
        }
        return null
    }

    /**
     * Draws the source through a clamped BitmapShader into a new bitmap of the same size, clipped
     * to a rounded rect with the given radius. The corners outside the rect stay transparent,
     * which is why the output is ARGB_8888. The source bitmap is left as it was.
     */
    fun getRoundedCornerBitmap(
        bitmap: Bitmap,
        pixels: Float
    ): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val output =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint()
        val bitmapShader = BitmapShader(
            bitmap,
            Shader.TileMode.CLAMP,
            Shader.TileMode.CLAMP
        )
        paint.isAntiAlias = true
        paint.shader = bitmapShader

        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rectF, pixels, pixels, paint)

        return output
    }

    @Suppress("unused")
    fun getTopRoundedCornerBitmap(
        bitmap: Bitmap, pixels: Float
    ): Bitmap {
        // A new ARGB_8888 bitmap keeps the cut-off bottom-free top corners transparent, as in
        // getRoundedCornerBitmap.
        val output = Bitmap.createBitmap(
            bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(output)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(
            bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
        )

        // Radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so the first
        // four values round only the top two corners.
        val radii = floatArrayOf(
            pixels,
            pixels,
            pixels,
            pixels,
            0f, 0f, 0f, 0f
        )
        val path = Path().apply {
            addRoundRect(
                RectF(
                    0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()
                ),
                radii,
                Path.Direction.CW
            )
        }

        canvas.drawPath(path, paint)
        return output
    }


    /**
     * Loads the avatar asynchronously, circle-cropped at width by height, defaulting to 200x200,
     * and pushes it into the widget. Failures are reported with the scene.
     */
    fun asyncGetCircleIconBitmap(
        context: Context, remoteView: RemoteViews,
        viewId: Int, appWidgetId: Int, avatar: String, width: Int?, height: Int?,
        skipMemoryCache: Boolean = false, scene: WidgetImageFailedScene
    ) {
        // An empty avatar shows the default drawable and starts no Glide request.
        if (avatar.isEmpty()) {
            remoteView.setImageViewResource(
                viewId, Drawable2.default_avatar
            )
            return
        }
        var finalUrl = ""
        try {
            finalUrl = getFinalImgUrl(avatar)
            val bitmapTransforms = arrayOf(CircleCrop())
            Glide.with(context).asBitmap().load(finalUrl)
                .skipMemoryCache(skipMemoryCache).timeout(5000)
                .diskCacheStrategy(DiskCacheStrategy.ALL).override(
                    width ?: 200, height ?: 200
                )
                .transform(*bitmapTransforms).into(
                    object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            AppWidgetHelper.updateBitmap(resource, context, remoteView, viewId, appWidgetId)
                        }

                        // Nothing is released here; the bitmap has already been handed to
                        // AppWidgetHelper.
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            reportIconFailed(context, scene, finalUrl)
                        }
                    }
                )
        } catch (t: Throwable) {
            t.printStackTrace()
            reportIconFailed(context, scene, finalUrl)
        }
    }

    /**
     * Starts one BackgroundExecutor job per task, each running the blocking syncGetBitmapV2, then
     * waits for all of them on this thread. It hands onAllDownloaded a map keyed by viewId.
     */
    private fun syncDownloadBgInternal(
        tasks: List<ImageDownloadTask>, onAllDownloaded: (Map<Int, (android.graphics.Bitmap?)>) -> Unit,
        context: Context
    ) {
        // Tasks write from several threads, so the map is synchronized. When two tasks share a
        // viewId, the one that finishes last wins.
        val results = Collections.synchronizedMap(HashMap<Int, Bitmap?>())
        val countDownLatch = CountDownLatch(tasks.size)
        tasks.forEach { t ->
            BackgroundExecutor.execute {
                try {
                    val bitmap = syncGetBitmapV2(
                        context,
                        t.url,
                        t.width,
                        t.height,
                        scene = t.scene,
                        radius = t.radius
                    )
                    TLog.d(
                        TAG, "syncDownloadBg concurrent download completed, viewId:" +
                                "${ResourceUtil.getResourceName(context, t.viewId)} task:${t.url} bitmap:$bitmap"
                    )
                    // A failed download stores a null value, while a task that throws before this
                    // line leaves no entry, so results.size can be lower than tasks.size.
                    results[t.viewId] = bitmap
                } finally {
                    // countDown sits in finally, so a throwing task still releases the latch.
                    countDownLatch.countDown()
                }
            }
        }
        // await has no timeout; it returns only after every task has counted down.
        countDownLatch.await()

        TLog.d(TAG, "syncDownloadBg concurrent download completed, tasks:${tasks.size} results:${results.size}")
        // The callback runs on the background thread that waited, not on the main thread.
        onAllDownloaded.invoke(results)
    }

    /**
     * Null width and height fall back to the syncGetBitmapV2 defaults, radius > 0 rounds the
     * corners, and scene defaults to FRIEND_BG for failure reports.
     */
    data class ImageDownloadTask(
        val url: String, val viewId: Int,
        val width: Int? = null, val height: Int? = null, val radius: Int? = null,
        val scene: WidgetImageFailedScene = WidgetImageFailedScene.FRIEND_BG
    )

    fun syncConcurrentDownload(context: Context, tasks: List<ImageDownloadTask>, onAllDownloaded: (Map<Int, (android.graphics.Bitmap?)>) -> Unit) {
        /**
         * An empty list calls back at once on the caller's thread with an empty map; otherwise the
         * callback comes from a background thread.
         */
        if (tasks.isEmpty()) {
            onAllDownloaded(mapOf())
            return
        }

        BackgroundExecutor.execute {
            syncDownloadBgInternal(tasks, onAllDownloaded, context)
        }
    }

    /**
     * Used by downloadBgAsync to receive the bitmap in place of the widget update.
     */
    interface BitmapConsumer {
        fun accept(bitmap: Bitmap)
    }

    /**
     * shouldUpdate returning false vetoes delivery of a loaded bitmap; onFailed is called after a
     * Glide load failure has been reported.
     */
    interface DownloadCallback {
        fun shouldUpdate(bitmap: Bitmap): Boolean
        fun onFailed() {}
    }

    /**
     * Loads a background image asynchronously and, after a short delay on the main thread,
     * delivers it to a DownloadCallback veto, a BitmapConsumer, or the widget view. Corner
     * rounding is chosen per device.
     */
    fun downloadBgAsync(
        context: Context, configBigBg: String,
        views: RemoteViews?, radius: Int,
        viewId: Int?, appWidgetId: Int, scene: WidgetImageFailedScene?, width: Int? = null, height: Int? = null,
        strategy: DownsampleStrategy? = null,
        consumer: BitmapConsumer? = null,
        callback: DownloadCallback? = null
    ) {
        try {
            val displayMetrics = context.resources.displayMetrics
            val widthPixels = displayMetrics.widthPixels
            // Decode bounds default to the screen width by half that width, for example 1080x540.
            // They apply only if down_sample_widget_bg sets them as defaults below; otherwise the
            // no-argument CustomTarget asks for the original size.
            var options: RequestOptions =
                RequestOptions().downsample(strategy ?: DownsampleStrategy.FIT_CENTER)
                    .override(width ?: widthPixels, height ?: widthPixels / 2)

            val forceCustomRoundCorner =
                WidgetConfigMgr.optBool("widget_bg_force_custom_round_corner", false)

            val customRoundCornerConfig =
                PBConfigMgr.getInstance().optString("custom_round_corner", "[\"huawei\"]")

            // Custom rounding is used when forced by config or when the device matches the
            // whitelist read from custom_round_corner.
            val customRoundCornerBmp = forceCustomRoundCorner
                    || DeviceUtils.isCurDeviceInWhiteList(customRoundCornerConfig)

            TLog.d(
                TAG, "widthPixels:$widthPixels heightPixels:${displayMetrics.heightPixels}" +
                        "  forceCustomRoundCorner:$forceCustomRoundCorner customRoundCornerBmp:$customRoundCornerBmp"
            )

            // RoundedCorners is added only when radius > 0 and the device does not use custom
            // rounding; in that case the corners are drawn later in onBitmapReady.
            val bitmapTransforms = if (radius <= 0) {
                arrayOf(
                    CenterCrop()
                )
            } else {
                if (customRoundCornerBmp) {
                    arrayOf(
                        CenterCrop()
                    )
                } else {
                    arrayOf(
                        CenterCrop(),
                        RoundedCorners(radius)
                    )
                }
            }
            var rawUrl = configBigBg
            rawUrl = getFinalImgUrl(rawUrl)
            var manager: RequestManager = Glide.with(context)

            // 限制 bigbg 的解码尺寸及解码策略
            if (WidgetConfigMgr.optBool("down_sample_widget_bg", true)) {
                manager = manager.setDefaultRequestOptions(options)
            }

            // imgId is only used in logs: it holds the resource entry name when viewId > 0, and is
            // empty otherwise.
            val imgId =
                viewId?.let {
                    if (it > 0) context.resources.getResourceEntryName(it) else ""
                } ?: ""

            fun onBitmapReady(resource: Bitmap) {
                val bmpDensity = resource.density
                val systemDensity: Int = context.resources.displayMetrics.densityDpi

                TLog.e(
                    TAG,
                    "appWidgetId:$appWidgetId imgId:$imgId radius:$radius onResourceReady bytes size:${resource.byteCount} \n" +
                            "width:${resource.width} height:${resource.height} bmpDensity:$bmpDensity sysDensity:$systemDensity \n" +
                            "url:$rawUrl"
                )

                if (WidgetConfigMgr.optBool(
                        "report_bitmap_size", false
                    )
                ) {
                    if (isLargeBitmap(resource)) {
                        try {
                            ReportUtil.reportEvent(
                                "ei", mapOf(
                                    "name" to "large_widget_bmp",
                                    "size" to "${resource.allocationByteCount}",
                                    "desc" to "$rawUrl",
                                    "scence" to "bg"
                                )
                            )
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }
                }

                var dstBmp: Bitmap = resource
                // On devices that need custom rounding, radius is not applied in the Glide
                // transforms. The corners are drawn here on a new ARGB_8888 copy instead. Other
                // devices get RoundedCorners(radius) in the pipeline.
                if (customRoundCornerBmp && radius > 0) {
                    dstBmp = getRoundedCornerBitmap(resource, radius.toFloat())
                }
                // Delivery is posted to the main looper with a 150 ms delay. The callback and the
                // consumer get the undecorated resource, so custom-drawn corners reach only the
                // direct widget update, which needs non-null views and viewId.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (callback != null && !callback.shouldUpdate(resource)) {
                        TLog.d(TAG, "skip update bitmap for $imgId")
                    } else if (consumer != null) {
                        consumer.accept(resource)
                    } else {
                        AppWidgetHelper.updateBitmap(dstBmp, context, views!!, viewId!!, appWidgetId)
                    }
                }, 150)
            }

            manager.asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).load(rawUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(*bitmapTransforms)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onLoadCleared(drawable: Drawable?) {
                        TLog.e(TAG, "onLoadCleared")
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        onBitmapReady(resource)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        TLog.e(TAG, "onLoadFailed $configBigBg")
                        // A null scene is reported as NOT_SET, and callback.onFailed runs after
                        // the report.
                        reportIconFailed(context, scene ?: WidgetImageFailedScene.NOT_SET, rawUrl)
                        callback?.onFailed()
                    }
                })
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }


}
