/*
 * Runs one video post at a time: it optionally compresses a local video, uploads it, and then
 * sends the post request with the returned video and cover URLs. publishVideoFeed starts a run on
 * the main looper and stores the payload in the singleton's fields. compressListener then calls
 * uploadVideoFile, and uploadListener calls startPublishVideoFeedFlow, which calls publishFeed.
 * Every stage event goes through notifyPublishEvent, which reports upload and post metrics and
 * forwards the event to the registered PublishEventListener. resetState clears the shared fields
 * and deletes any compressed copy after failures and after the post request returns.
 */
package com.alletia.cyriren.plugins.feed_publish

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.DeviceInfo
import com.alletia.cyriren.utils.FileUtils
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback
import com.alletia.cyriren.utils.report.ReportUtil
import compress.VideoCompressManager
import fileutil.FileChecker
import pluginevent.PublishEventListener
import vodpublish.PublishDef
import vodpublish.PublishParam
import vodpublish.PublishResult
import vodupload.VideoUploadManager
import java.io.File

/**
 * A single instance is built through getInstance; every stage reads and writes the mutable fields
 * below, so only one task is tracked at a time.
 */
class FeedVideoPublishManager private constructor(context: Context) {
    /**
     * Blocks a second publish while set; publishVideoFeed sets it, and only resetState clears it.
     */
    private var isPublishing: Boolean = false
    /**
     * Zero means no run is active; otherwise it drives the timeout checks and the total_cost
     * values in reports.
     */
    private var publishStartTime = 0L
    /**
     * Compress and upload callbacks move the flow forward only when their taskId equals this
     * value; other tasks' callbacks are only logged or reported.
     */
    private var curTaskId = ""
    /**
     * Original video path; it is uploaded when compression fails and is added to the
     * upload-failure report.
     */
    private var filePath = ""
    /**
     * Set only when compression succeeds; the file is deleted when the upload completes and again
     * in resetState.
     */
    private var compressedFilePath: String? = null
    private var publishReq: FeedPublishReq? = null
    private var publishCallback: PublishEventListener? = null
    private var context: Context
    /**
     * Milliseconds; publishVideoFeed reads it from the payload with a default of 600000.
     */
    private var publishTimeout = 0
    private var usePrefetchSign = false
    /**
     * Length of the original file, or 0 when no path was given; it is the baseline for the size
     * and speed figures in reports.
     */
    private var originFileSize = 0L
    private var useOldVodSign = false
    private var compressStartTime = 0L //压缩开始时间
    private var uploadStartTime = 0L //上传开始时间
    private var feedPublishStartTime = 0L //发贴开始时间
    /**
     * Read from taskParams at the post stage and reported only when the request's itemId is above
     * zero.
     */
    private var equipmentFrom = 0
    /**
     * The whole publish payload; startPublishVideoFeedFlow reads request_body and the flags from
     * it again after the upload.
     */
    private var taskParams: Map<String, Any?>? = null
    private var isCompressed = false //是否压缩过
    /**
     * Shared by the compress and upload progress callbacks, so the 300 ms throttle covers both
     * stages together.
     */
    private var lastProgressReportTime = 0L //上次上报进度的时间，防止频繁上报
    private var compressedFileSize = 0L

    //是否使用https
    private var enableHttps = false

    //signature, not must
    private var signature = ""

    //coverPath, not must
    private var coverPath = ""

    /**
     * Callbacks for the compression stage, passed to VideoCompressManager in compressVideoFile.
     */
    private val compressListener = object : VideoCompressManager.CompressListener {
        override fun onProgress(taskId: String, process: Float) {
            super.onProgress(taskId, process)
            // Compression fills the first 30% of overall progress, so a process of 0.5 is sent as
            // 0.15.
            if ((System.currentTimeMillis() - lastProgressReportTime) > 300) {
                notifyPublishEvent("video_process_progress", 0, "", 0, "",
                    (process * 0.3).toDouble()
                )
                lastProgressReportTime = System.currentTimeMillis()
            }
        }

        // A compression failure does not end the run; the original file is uploaded instead.
        override fun onFail(taskId: String, code: Int, errorMsg: String, extraData: Map<String, String>?) {
            // Keeps upload progress on the full 0..1 scale and makes the reports use
            // originFileSize.
            isCompressed = false

            TLog.d(TAG,
                "compress onFail curTaskId=$curTaskId  taskId=$taskId  code:$code errorMsg=$errorMsg")

            if (curTaskId == taskId) {
                uploadVideoFile(taskId, filePath)
            }
            // The duration is measured from compressStartTime, which is then reset so a stale
            // start time is not reused.
            reportCustomPerfEvent(
                "video_compress_failed",
                errorMsg,
                code,
                0,
                System.currentTimeMillis() - compressStartTime,
                0,
                extraData
            )
            compressStartTime = 0
        }

        override fun onSuccess(taskId: String, path: String, extraData: Map<String, String>?) {
            TLog.d(TAG,
                "compress onSuccess curTaskId=$curTaskId  taskId=$taskId  path:$path ")
            compressedFilePath = path
            // Switches upload progress to the 0.3..1 scale and makes the upload reports use
            // compressedFileSize.
            isCompressed = true

            if (curTaskId == taskId) {
                uploadVideoFile(taskId, path)
            }
            compressedFileSize = FileUtils.getFileSize(path)
            // Bytes saved and bytes saved per millisecond; for example, 50,000,000 bytes shrunk to
            // 20,000,000 in 10,000 ms gives 30,000,000 and "3000.00".
            val optimizeSize = originFileSize - compressedFileSize
            val optimizeSpeed =
                optimizeSize.toFloat() / (System.currentTimeMillis() - compressStartTime)
            val totalOptimizationTimeMs = System.currentTimeMillis() - compressStartTime
            val afterCompressionSize: Long = compressedFileSize
            val finalExtraData = mutableMapOf<String, String>()
            if (extraData != null) {
                // extraData is copied first, so the two keys added next replace any entries with
                // the same names.
                finalExtraData.putAll(extraData)
            }
            finalExtraData.put("optimize_file_size", optimizeSize.toString())
            finalExtraData.put("compress_speed", "%.2f".format(optimizeSpeed))
            reportCustomPerfEvent(
                "video_compress_suc",
                "",
                0,
                0,
                totalOptimizationTimeMs,
                afterCompressionSize,
                finalExtraData
            )
            compressStartTime = 0
        }
    }

    /**
     * Callbacks for the upload stage, passed to VideoUploadManager in uploadVideoFile.
     */
    private val uploadListener = object : PublishDef.PublishListener() {
        override fun onPublishComplete(publishResult: PublishResult?) {
            super.onPublishComplete(publishResult)

            // Local copy lets the nullable field be smart-cast for the check and delete.
            val compressCompressedFilePath = compressedFilePath
            // The compressed copy is no longer needed once the upload has finished, whether it
            // succeeded or failed.
            if (!compressCompressedFilePath.isNullOrEmpty()) {
                //最后删除压缩文件
                val file = File(compressCompressedFilePath)
                file.delete()
            }

            // A missing result counts as an upload failure with code -2011006 and thirdCode 1; the
            // elvis return below then stops the handler.
            if (publishResult == null) {
                notifyPublishEvent("video_upload_failed",
                    -2011006, "",
                    1, "", 0.0
                )
                resetState()
            }

            publishResult ?: return
            try {
                TLog.d(TAG,
                    "publishVideoFeed onPublishComplete result=code:${publishResult.retCode} " +
                                "descMsg:${publishResult.descMsg} curTaskId=$curTaskId  taskId=${publishResult.taskId}"
                )
                // An upload with retCode 0 but an empty video URL still fails; thirdCode is 1 in
                // that case, so the two causes can be told apart.
                if ((publishResult.retCode != 0) || TextUtils.isEmpty(publishResult.videoURL)) {
                    notifyPublishEvent("video_upload_failed",
                        publishResult.retCode, publishResult.descMsg,
                        if (TextUtils.isEmpty(publishResult.videoURL)) 1 else 0, "", 0.0
                    )
                    resetState()
                    return
                } else { //上传成功
                    //上传成功回报
                    notifyPublishEvent("video_upload_suc",
                        0, "",
                        if (usePrefetchSign) 1 else 0, "", 0.0
                    )
                }
                // Only the current task continues to the post request; a completed upload for any
                // other task stops after its event.
                if (curTaskId == publishResult.taskId) {
                    startPublishVideoFeedFlow(
                        curTaskId, publishResult.videoURL, publishResult.coverURL
                    )
                }
            } catch (e: Throwable) {
                // Any exception while handling the result ends the run as a post failure with code
                // -2011002.
                notifyPublishEvent("feed_publish_fail",
                    -2011002, e.message ?: "",
                    0, "", 0.0
                )
                resetState()
                TLog.e(TAG, "publishVideoFeed onPublishComplete e=$e")
            }
        }

        override fun onPublishProgress(taskId: String?, uploadIndex: Long, total: Long) {
            super.onPublishProgress(taskId, uploadIndex, total)
            // The total > 0 check prevents a division by zero. With compression, 50 of 100 units
            // gives 0.3 + 0.7 × 0.5 = 0.65; without it, the same values give 0.5.
            if ((System.currentTimeMillis() - lastProgressReportTime) > 300 && total > 0) {
                val ratio = if (isCompressed) {
                    0.3 + 0.7 * (uploadIndex.toDouble() / total)
                } else {
                    uploadIndex / total.toDouble()
                }
                notifyPublishEvent("video_process_progress", 0, "", 0, "",
                    ratio
                )
                lastProgressReportTime = System.currentTimeMillis()
            }
        }
    }
    /**
     * publishVideoFeed posts its work here, so the start of a run always happens on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "FeedVideoPublishManager"

        @Volatile
        private var instance: FeedVideoPublishManager? = null

        // Double-checked locking on the volatile instance; only the first caller's application
        // context is kept, and later context arguments are ignored.
        fun getInstance(context: Context): FeedVideoPublishManager {
            return peekInstance() ?: synchronized(
                FeedVideoPublishManager::class.java
            ) {
                if (null == peekInstance()) {
                    instance = FeedVideoPublishManager(context.applicationContext)
                }
                instance!!
            }
        }

        fun peekInstance(): FeedVideoPublishManager? {
            return instance
        }
    }


    init {
        // Falls back to the given context when applicationContext is null.
        this.context = context.applicationContext ?: context
    }

    /**
     * Sends a "customPerf" event. The desc field holds JSON with the platform, message, original
     * size and compression flag, plus extraData. Any exception is logged and never reaches the
     * caller.
     */
    private fun reportCustomPerfEvent(
        name: String,
        msg: String,
        code: Int,
        thirdCode: Int,
        costTime: Long,
        fileSize: Long,
        extraData: Map<String, String>?
    ) {
        try {
            val properties = HashMap<String, String>()
            val descMap = HashMap<String, String>()
            descMap.put("platform", "native")
            descMap.put("msg", msg)
            descMap.put("origin_file_size", originFileSize.toString())
            descMap.put("is_compress", if (isCompressed) "1" else "0")
            if (extraData != null) {
                // Added after the defaults, so extraData can replace platform, msg,
                // origin_file_size or is_compress.
                descMap.putAll(extraData)
            }
            properties["name"] = name
            properties["size"] = fileSize.toString()
            properties["code"] = code.toString()
            properties["third_code"] = thirdCode.toString()
            properties["desc"] = Gson().toJson(descMap).toString()
            properties["duration"] = costTime.toString()
            ReportUtil.reportEvent("customPerf", properties)
        } catch (e: Throwable) {
            TLog.e(TAG, "reportVideoUploadEvent error e=$e")
        }
    }

    /**
     * Runs at the end of a run or when it fails. signature, coverPath, both sign flags,
     * originFileSize, publishReq and equipmentFrom are left as they are until the next run
     * overwrites them.
     */
    private fun resetState() {
        // The listener must be detached while curTaskId still holds the task; after the field is
        // cleared, it would name an empty id.
        VideoUploadManager.getInstance().setListener(curTaskId, null)
        val compressCompressedFilePath = compressedFilePath
        if (!compressCompressedFilePath.isNullOrEmpty()) {
            //删除压缩文件
            val file = File(compressCompressedFilePath)
            file.delete()
        }
        isPublishing = false
        publishStartTime = 0L
        curTaskId = ""
        publishTimeout = 0
        uploadStartTime = 0
        compressStartTime = 0
        feedPublishStartTime = 0
        compressedFilePath = null
        filePath = ""
        taskParams = null
        lastProgressReportTime = 0
        compressedFileSize = 0L
        isCompressed = false
        enableHttps = false
    }

    /**
     * The start time is recorded before compression begins, so both compress callbacks measure
     * their durations from this call.
     */
    private fun compressVideoFile(taskId: String, filePath: String) {
        compressStartTime = System.currentTimeMillis()
        VideoCompressManager.getInstance(context)
            .compress(taskId, filePath, compressListener)
    }

    /**
     * Second half of the run. It parses request_body into a FeedPublishReq, decodes its
     * videoDataObj string, puts the uploaded video and cover URLs into it, writes it back as JSON,
     * and posts the result.
     */
    private fun startPublishVideoFeedFlow(taskId: String, videoUrl: String, videoCoverUrl: String) {
        feedPublishStartTime = System.currentTimeMillis()
        taskParams ?: return

        try {
            equipmentFrom = DeviceInfo.getInt(taskParams!!["equipment_from"], 0)
            // Read again from the stored payload, using the same key that publishVideoFeed reads.
            usePrefetchSign = DeviceInfo.getBoolean(taskParams!!["usePrefetchVideoSign"], false) == true
            val feedRequestBodyJson = DeviceInfo.getString(taskParams!!["request_body"], "")
            publishReq = Gson().fromJson(
                feedRequestBodyJson,
                FeedPublishReq::class.java
            )
            // Gson returns null for an empty body, which ends the run with code -2011005.
            publishReq ?: run {
                notifyPublishEvent("feed_publish_fail",
                    -2011005, "", 0, "", 0.0
                )
                resetState()
                return
            }
            // If videoDataObj or its video field is missing, the code below throws; the catch then
            // ends the run with code -2011002.
            val videoData = Gson().fromJson(
                publishReq!!.videoDataObj,
                VideoDataObj::class.java
            )
            videoData.video.video_url = videoUrl
            videoData.video.img_url = videoCoverUrl
            val videoDataJson = Gson().toJson(videoData)
            publishReq!!.videoDataObj = videoDataJson
            publishFeed(publishReq!!)
        } catch (e: Exception) {
            notifyPublishEvent("feed_publish_fail",
                -2011002, e.message ?: "",
                0, "", 0.0
            )
            resetState()
            TLog.e(TAG, "startPublishVideoFeedFlow payload error e=$e")
        }
    }

    /**
     * The upload name is the current time in milliseconds plus the original extension, such as
     * "<millis>.mp4". The cover is attached only when a path is set and the file exists.
     */
    private fun uploadVideoFile(taskId: String, filePath: String) {
        uploadStartTime = System.currentTimeMillis()
        val req = PublishParam()
        req.signature = signature
        req.videoPath = filePath
        req.fileName = "${System.currentTimeMillis()}.${FileUtils.getFileExtension(filePath)}"
        req.taskId = taskId

        req.enableHttps = enableHttps
        if (!TextUtils.isEmpty(coverPath) && FileChecker.exists(coverPath)) {
            req.coverPath = coverPath
        }

        VideoUploadManager.getInstance().startUpload(taskId, req, uploadListener)
    }

    /**
     * An empty id does nothing. This method cancels the upload and sends the cancel event but does
     * not reset state; both callers call resetState right after it.
     */
    private fun cancelPublish(taskId: String) {
        if (taskId.isNotEmpty()) {
            VideoUploadManager.getInstance().cancel(taskId)
            notifyPublishEvent("feed_publish_cancel",
                -2011003, "", 0, "",
                0.0
            )
        }
    }

    /**
     * Central event dispatch. Progress events are dropped when no listener is set. Upload and post
     * results are reported before the listener is called. The listener receives only msg, code,
     * progress and task_id; thirdCode and feedId go only into the reports.
     */
    private fun notifyPublishEvent(
        result: String,
        code: Int,
        msg: String,
        thirdCode: Int,
        feedId: String,
        process: Double
    ) {
        try {
            if ("video_process_progress" == result && publishCallback == null) {
                return
            }
            TLog.d(TAG,
                "notifyPublishEvent name=$result process=$process code=$code msg=$msg"
            )
            when {
                "video_upload_suc".equals(result, true) ||
                        "video_upload_failed".equals(result, true) -> {
                    //埋点上报
                    val curSize = if (isCompressed) compressedFileSize else originFileSize
                    // Upload speed is in bytes per millisecond; for example, 20,000,000 bytes in
                    // 8,000 ms gives "2500.00".
                    val duration = System.currentTimeMillis() - uploadStartTime
                    val uploadSpeed = curSize.toFloat() / (duration)
                    val totalDuration = System.currentTimeMillis() - publishStartTime
                    val extInfoMap = mutableMapOf<String, String>()
                    extInfoMap["upload_speed"] = "%.2f".format(uploadSpeed)
                    extInfoMap["total_cost"] = totalDuration.toString()
                    extInfoMap["useOldVodSign"] = if (useOldVodSign) "1" else "0"
                    if ("video_upload_failed".equals(result, true)) {
                        extInfoMap.put("video_path", filePath)
                        extInfoMap.put("cover_path", coverPath)
                        extInfoMap.put("cover_path_exist", if (FileChecker.exists(coverPath)) "1" else "0")
                    }
                    // Estimates the time that compression saved: the time to upload the original
                    // at the measured speed, minus the whole run's time. For example, 50,000,000 /
                    // 2500 = 20,000 ms, minus 15,000 ms, gives "5000.00".
                    if ("video_upload_suc".equals(result, true) && isCompressed) {
                        extInfoMap.put(
                            "optimize_time",
                            "%.2f".format(originFileSize / uploadSpeed - totalDuration)
                        )
                    }
                    reportCustomPerfEvent(
                        result, msg, code, thirdCode, duration, curSize, extInfoMap
                    )

                    //上传失败时，发贴也列入失败
                    if ("video_upload_failed".equals(result, true)) {
                        //发贴失败要上报
                        reportVideoFeedPublishEvent(
                            "feed_publish_fail", msg, code, feedId,
                            0, null
                        )
                    }

                }
                "feed_publish_success".equals(result, true) ||
                        "feed_publish_fail".equals(result, true) ||
                        "feed_publish_cancel".equals(result, true) -> {
                    //上报发贴事件数据
                    val duration = System.currentTimeMillis() - feedPublishStartTime
                    // total_cost covers the whole run, while the duration covers only the post
                    // stage, measured from feedPublishStartTime.
                    val extInfoMap = mutableMapOf<String, String>()
                    extInfoMap["total_cost"] = (System.currentTimeMillis() - publishStartTime).toString()
                    reportVideoFeedPublishEvent(
                        result, msg, code, feedId,
                        duration, extInfoMap
                    )
                }
                else -> {
                    TLog.d(TAG, "notifyPublishEvent $result don't need report")
                }
            }

            // task_id is read from curTaskId at call time, so events sent after resetState carry
            // an empty id.
            val resultMap: MutableMap<String, String> = HashMap()
            resultMap["msg"] = msg
            resultMap["code"] = code.toString()
            resultMap["progress"] = process.toString()
            resultMap["task_id"] = curTaskId

            publishCallback?.onEvent(result, resultMap)
        } catch (e: Throwable) {
            // Any failure during dispatch or reporting ends the whole run.
            e.printStackTrace()
            resetState()
            TLog.e(TAG, "publishFeed payload error e=$e")
        }
    }

    /**
     * Posts the request to /feed/sendfeed. Code 0 counts as success, and the response's iid
     * becomes the feed id.
     */
    private fun publishFeed(publishReq: FeedPublishReq) {
        TLog.d(TAG, "publishFeed  req=$publishReq")
        CoreNet.getInstance().postApiDefault(
            "/feed/sendfeed",
            publishReq, object : INetCallback<FeedPublishRsp?> {
                override fun onResult(
                    code: Int,
                    msg: String,
                    data: FeedPublishRsp?
                ) {
                    TLog.d(TAG,
                        "feed publish code:$code msg:$msg} data=$data"
                    )
                    notifyPublishEvent(if (code == 0) "feed_publish_success" else "feed_publish_fail",
                        code, msg, 0, data?.iid ?: "", 0.0
                    )

                    // Runs after the event, so the report and the listener still see the current
                    // task id; every response, success or failure, ends the run here.
                    resetState()
                }
            }
        )
    }

    /**
     * Sends an "ei" event of type 8 for a post outcome. The tag, device and ownership fields are
     * added only when the request has an itemId above zero, and extras can replace any desc key.
     */
    private fun reportVideoFeedPublishEvent(
        result: String,
        msg: String,
        code: Int,
        feedId: String,
        duration: Long,
        extras: Map<String, String>?
    ) {
        try {
            val descMap = HashMap<String, String>()
            descMap["platform"] = "native"
            descMap["msg"] = msg
            descMap["task_id"] = curTaskId
            val itemId = publishReq?.itemId ?: 0
            if (itemId > 0) {
                descMap["tag_id"] = itemId.toString()
                descMap["equipment_from"] = equipmentFrom.toString()
                descMap["is_owned"] = if (publishReq?.showItemOwned == true) "1" else "0"
            }
            if (extras != null) {
                descMap.putAll(extras)
            }

            val properties = HashMap<String, String>()
            properties["name"] = result
            properties["id"] = feedId
            properties["code"] = code.toString()
            properties["type"] = "8"
            properties["duration"] = duration.toString()
            properties["desc"] = Gson().toJson(descMap).toString()
            ReportUtil.reportEvent("ei", properties)
        } catch (e: Throwable) {
            // A reporting failure here also ends the current run.
            resetState()
            e.printStackTrace()
            TLog.e(TAG, "reportVideoFeedPublishEvent error e=$e")
        }
    }

    /**
     * Passing null also turns off progress events, because notifyPublishEvent drops them when no
     * listener is set.
     */
    fun setPublishListener(listener: PublishEventListener?) {
        publishCallback = listener
    }

    /**
     * Entry point. A null or empty payload is rejected at once; everything else runs on the main
     * looper, where the busy and timeout check decides whether the new task starts.
     */
    fun publishVideoFeed(payload: Map<String, Any?>?) {
        if (payload.isNullOrEmpty()) {
            TLog.e(TAG, "publishVideoFeed payload error")
            return
        }
        mainHandler.post {
            try {
                val needCompressVideo = DeviceInfo.getBoolean(
                    payload["needCompressVideo"], false
                )
                val taskId = DeviceInfo.getString(payload["task_id"], "")
                publishTimeout = DeviceInfo.getInt(
                    payload["publish_timeout"], 600000
                )

                val feedRequestBodyJson = DeviceInfo.getString(payload["request_body"], "")

                TLog.d(TAG,
                    "publishVideoFeed timeout:$publishTimeout curTaskPublishTime:$publishStartTime " +
                            "isCurTaskPublishingFeed:$isPublishing taskId:$taskId " +
                            "feedRequestBodyJson=$feedRequestBodyJson"
                )
                // A run that has gone past its timeout is cancelled and replaced by this request;
                // otherwise the request is dropped. For example, with a 600000 ms timeout, a run
                // that started 700000 ms ago is replaced.
                if (isPublishing) {
                    if (publishStartTime > 0
                        && ((System.currentTimeMillis() - publishStartTime) > publishTimeout)
                        && curTaskId.isNotEmpty()
                    ) {
                        TLog.w(TAG, "publish timeout")
                        cancelPublish(curTaskId)
                        resetState()
                    } else {
                        TLog.w(TAG, "video feed is publishing return")
                        return@post
                    }
                }
                // Detaches the upload listener of the previous task id, which is empty if
                // resetState has already run.
                VideoUploadManager.getInstance().setListener(curTaskId, null)
                filePath = DeviceInfo.getString(payload["file_path"], "")
                originFileSize = 0L
                if (!TextUtils.isEmpty(filePath)) {
                    val file = File(filePath)
                    originFileSize = file.length()
                }
                curTaskId = taskId
                TLog.d(TAG, "publishVideoFeed payload curTaskId=${curTaskId}")
                publishStartTime = System.currentTimeMillis()
                isPublishing = true
                taskParams = payload
                usePrefetchSign = DeviceInfo.getBoolean(payload["usePrefetchVideoSign"], false) == true
                useOldVodSign = DeviceInfo.getBoolean(payload["useOldVodSign"], false) == true
                signature = DeviceInfo.getOptionalString(payload["signature"])
                coverPath = DeviceInfo.getOptionalString(payload["coverPath"])
                enableHttps = DeviceInfo.getBoolean(payload["enableHttps"], false) == true
                // Sends a small non-zero progress value straight away, so the listener sees that
                // the run has started.
                notifyPublishEvent("video_process_progress", 0, "", 0, "", 0.01)

                // Whether the video is compressed first decides which listener reports the next
                // stage and which progress scale the upload uses.
                if (needCompressVideo == true) {
                    compressVideoFile(taskId, filePath)
                } else {
                    uploadVideoFile(taskId, filePath)
                }
            } catch (e: Throwable) {
                // A failure while reading the payload or starting a stage resets the run, and no
                // event is sent to the listener.
                TLog.e(TAG, "publishVideoFeed payload error e=$e")
                resetState()
            }
        }
    }

    /**
     * Returns whether a run is active. When checkTimeout is set, a run past its timeout is first
     * cancelled and reset, so this returns false. Unlike publishVideoFeed, this check is skipped
     * when publishTimeout is 0.
     */
    fun isUploadingFeedVideo(checkTimeout: Boolean): Boolean {
        TLog.d(TAG,
            "isUploadingFeedVideo isCurTaskPublishingFeed:$isPublishing"
        )
        if (checkTimeout) { //检查一次发贴状态，防止超时导致一直无法发帖
            if (publishStartTime > 0
                && publishTimeout > 0
                && ((System.currentTimeMillis() - publishStartTime) > publishTimeout)
                && curTaskId.isNotEmpty()
            ) {
                cancelPublish(curTaskId)
                resetState()
            }
        }
        return isPublishing
    }
}
