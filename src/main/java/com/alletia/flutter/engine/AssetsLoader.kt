/*
 * Prepares the unpacked Flutter resource package that the engine needs. It reuses a directory
 * recorded for the current app version and CPU ABI; if none exists, it asks the server for package
 * info, downloads the zip, checks its MD5 and unzips it. assembleAssets starts a load and
 * fetchAssetsInfo parses the server reply and its ext JSON. downloadAssetsFile starts or resumes
 * an HTTP range download that is handed to DownloadCallback, and unzipAssetsFile extracts the
 * package and records the result. One singleton holds the current AssetsInfo, the downloading and
 * cancelled flags, the retry counters and the registered callbacks, while MMKV keys carry state
 * between runs. Results and progress are posted to the main looper, and failed requests and
 * downloads are retried by delayed main-thread messages.
 */
package com.alletia.flutter.engine

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.DeviceInfo
import com.alletia.cyriren.utils.FileHashUtil
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.net.Const
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback
import com.alletia.cyriren.utils.report.ReportUtil
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.jvm.internal.Ref
import kotlin.math.pow
import okhttp3.OkHttpClient
import okhttp3.Request
import storage.StoragePathHelper

/**
 * The private constructor means the only instance is SingletonHolder.holder, which callers obtain
 * through getInstance.
 */
class AssetsLoader private constructor() {
    companion object {
        /**
         * One OkHttp client is shared by all downloads and built on first use, with 60-second
         * connect, read and write timeouts.
         */
        private val httpClient: OkHttpClient  by lazy {
            OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        fun getInstance(): AssetsLoader {
            return SingletonHolder.holder
        }
    }

    /**
     * The JVM initialises this holder on first access, so the instance is created lazily and once,
     * without explicit locking.
     */
    private object SingletonHolder {
        val holder = AssetsLoader()
    }

    /**
     * Listeners waiting for the current load are added by assembleAssets without duplicates and
     * cleared after each dispatched result, so a listener must register again for a later load.
     */
    private val callbacks = mutableListOf<AssetsLoadCallback>()
    /**
     * These are the message codes for delayed retries: downloadMessageWhat reruns
     * downloadAssetsFile and requestMessageWhat reruns fetchAssetsInfo. Each method drops pending
     * messages of its own code on entry.
     */
    private val downloadMessageWhat = 101
    private val requestMessageWhat = 102
    /**
     * assembleAssets sets this field and the path and space helpers read it, so those helpers must
     * not run before the first assembleAssets call.
     */
    private lateinit var context: Context

    /**
     * The handler is bound to the main looper, so retries and callback dispatch run on the main
     * thread.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                requestMessageWhat -> {
                    fetchAssetsInfo()
                }
                downloadMessageWhat -> {
                    downloadAssetsFile()
                }
            }
        }
    }

    /**
     * Holds the server reply of the latest fetch and is replaced on every API result, even a
     * failed or null one. The download, unzip and MD5 checks all read it.
     */
    internal var assetsInfo: AssetsInfo? = null
    /**
     * True from the start of a fetch or download until a result other than -1007 is notified.
     * assembleAssets uses it to join a running load instead of starting a second one.
     */
    private var downloading: Boolean = false
    /**
     * Set by cancelDownload and stopDownloadWhenGameStart, and reset by assembleAssets and
     * downloadAssetsFile. While it is set, notifyResult turns a success into -1007.
     */
    private var cancelled = false;

    //记录开始下载时间
    private var startTime: Long = 0
    /**
     * Marks the start of the current download or unzip step. The download, unzip and info-request
     * reports measure duration from here; the load and exit reports use startTime instead.
     */
    private var downloadStartTime: Long = 0
    /**
     * The download and API retry counters are both reset to zero by each assembleAssets call.
     */
    private var retryCount: Int = 0
    private var apiRetryCount: Int = 0

    //标记此次资源下载是预下载行为
    private var preDownload: Boolean = false

    /**
     * Renames the Java getter so it does not clash with the getReadyAssetsInfo function, which has
     * the same JVM signature; both return the same value.
     */
    @get:JvmName("readyAssetsInfo")
    val readyAssetsInfo: AssetsInfo? get() = getReadyAssetsInfo()

    /**
     * Returns null unless a usable unzipped directory is recorded. Otherwise it builds a new
     * AssetsInfo from stored values only: the path, the stored MD5 and three ext switches. Other
     * fields, such as the URL and size, keep their defaults.
     */
    fun getReadyAssetsInfo(): AssetsInfo? {
        if (!isAssetsUnzipped()) {
            return null
        }
        var assetsInfo = AssetsInfo()
        assetsInfo.localAssetsPath = resolveAssetsPath()

        var ext = Ext()
        ext.separateSo = MMKVUtil.decodeInt("separateSo")
        ext.separateAssets = MMKVUtil.decodeInt("separateAssets")
        ext.dartVmLeakSwitch = MMKVUtil.decodeInt("dartVmLeakSwitch")
        assetsInfo.md5 = MMKVUtil.decodeString("subPackageMD5")
        assetsInfo.extObj = ext
        return assetsInfo
    }

    /**
     * 创建引擎对象前组装flutter_assets资源，如果本地有保存成功解压后的路径，则直接复用；
     * 如果没有，则先远程获取资源:assets_info信息，然后下载资源包并解压到相对路径目录，最后返回资源的信息给业务引擎层。
     */
    fun assembleAssets(context: Context, callback: AssetsLoadCallback?, preDownload: Boolean) {
        // Each call restarts the counters, timers and cancel flag for a new load, even when one is
        // already running.
        this.retryCount = 0
        this.apiRetryCount = 0
        this.preDownload = preDownload
        this.startTime = System.currentTimeMillis()
        this.downloadStartTime = startTime
        this.cancelled = false
        this.context = context
        // Registers the callback; the same instance is never added twice.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback)
        }

        // On the ready path the callback is removed first, so later results of the refresh below
        // do not reach it again, and then it is told of success at once.
        var readyAssetsInfo = getReadyAssetsInfo()
        if (readyAssetsInfo != null) {
            TLog.d("AssetsLoader", "assembleAssets: resource already unzipped")
            callback?.let { callbacks.remove(it) }
            //本地有缓存解压后的flutter_assets路径，直接返回资源路径，通知业务方引擎初始化
            callback?.onSuccess(readyAssetsInfo)
            // reportLoadResult skips this report during pre-download and after the first load
            // report of this app version.
            reportLoadResult(0, "pre-download success")
        } else {
            TLog.d("AssetsLoader", "no available assets, check new one")
            //本地没有缓存解压后的flutter_assets路径，先获取资源包信息看是否需要下载
            saveCurrentVersion()
            //预下载时限制拉取assets_info的次数
            if (preDownload) {
                // The pre-download counter is read, stored back plus one, and compared with the
                // limit. With limit 10, a call stops once the read value reaches 11. The limit
                // defaults to 10 only while nothing is stored, because downloadAssetsFile writes
                // the ext value, or 0 when ext lacks it.
                val count =
                    MMKVUtil.decodeInt("preDownloadRequestCountCurrentVersionEvent")
                MMKVUtil.encodeInt("preDownloadRequestCountCurrentVersionEvent", count + 1)
                val reqLimit = MMKVUtil.decodeInt("preDownloadMaxCount", 10);
                if (count > reqLimit) {
                    TLog.d("AssetsLoader", "assembleAssets: predownload request count is over limit $reqLimit")
                    if (MMKVUtil.decodeBool("report_assets_predownload_request_overlimit", true)) {
                        ReportUtil.reportEvent("ei", mapOf(
                            "name" to "assets_predownload_request_overlimit",
                            "desc" to reqLimit.toString()
                        ))
                    }
                    // Returns with the callback still registered and no result sent.
                    return
                }
            }
        }
        // Both branches reach this point. When nothing is running, the server info is fetched
        // again, so even a ready package is checked for a new MD5. When a load is running, the
        // callback added above waits for that load's result.
        if (downloading) {
            TLog.i("AssetsLoader", "assembleAssets: resource is loading now, wait for callback")
            return
        }
        fetchAssetsInfo()
    }

    /**
     * Step one of a load: marks the loader busy, drops any pending request retry and posts the
     * info request. The reply then leads to a download, to going idle, or to a failure with a
     * retry.
     */
    private fun fetchAssetsInfo() {
        downloading = true
        handler.removeMessages(requestMessageWhat)
        //step1 拉取后台的assetsinfo信息
        CoreNet.getInstance().postApiWithFlags("config/get_client_framework", null,
            object :
                INetCallback<AssetsInfo> {
                // The reply is stored in assetsInfo before reporting, so reportGetAssetsInfo
                // compares the new MD5 with the stored one.
                override fun onResult(code: Int, desc: String, data: AssetsInfo?) {
                    assetsInfo = data
                    reportGetAssetsInfo(code, desc, data?.md5)
                    if (code == 0 && data != null) {
                        TLog.i("AssetsLoader", "get assets info suc: " + data)
                        // Ext must be present and non-empty. A missing ext or a parse failure is
                        // notified as -1001 and, unlike an API error, schedules no retry.
                        if (data.ext != "" && data.ext != null) {
                            try {
                                val type: java.lang.reflect.Type = object : TypeToken<Ext>() {}.type
                                val ext = Gson().fromJson<Ext>(data.ext, type)
                                // A download follows when the server MD5 differs from the stored
                                // one or no usable directory exists. Otherwise the loader goes
                                // idle without notifying, and any callbacks stay registered.
                                assetsInfo!!.extObj = ext
                                //step2   通过版本id 判断assets info md5改变情况
                                updateConfigOnVersionChange()
                                //直接取本地 assets_unzipped_version_唯一id key,看是否取到,取到说明已有资源
                                if (isSubPackageMd5Changed() || !isAssetsUnzipped()) {
                                    //step3 继续 下载assets文件包流程
                                    downloadAssetsFile()
                                } else {
                                    downloading = false
                                }

                            } catch (e: Throwable) {
                                notifyResult(-1001, "parse ext error($e)", null)
                                TLog.e("AssetsLoader", "parse ext exception: $e")
                            }
                        } else {
                            TLog.e("AssetsLoader", "ext is null")
                            notifyResult(-1001, "ext is null", null)
                        }

                    } else {
                        //api获取assets info错误
                        TLog.e("AssetsLoader", "get assets info with err: $code $desc")
                        // The failure is notified first, which clears the callback list, and then
                        // a retry is scheduled. The retried fetch's result reaches only callbacks
                        // registered after this point.
                        notifyResult(-1001, "get asset failed($code)", null)
                        scheduleApiRetry()
                    }
                }
            }, true, null, true)
    }

    /**
     * Validates the info and persists the ext switches. It then either unzips a complete, matching
     * zip already on disk or starts or resumes the HTTP download, whose outcome arrives later
     * through DownloadCallback.
     */
    private fun downloadAssetsFile() {
        TLog.i("AssetsLoader", "start downloadAssetsFile")
        handler.removeMessages(downloadMessageWhat)
        downloading = true
        cancelled = false
        // isAssetsInfoValid has already notified the failure, so this branch only logs and stops.
        if (!isAssetsInfoValid()) {
            TLog.e("AssetsLoader", "downloadAssetsFile: assetsInfo error $assetsInfo")
            return
        }
        downloadStartTime = System.currentTimeMillis()
        //保存下载的引擎assets zip包
        val zipDownloadPath =
            getZipDownloadPath() ?: kotlin.run {
                // getZipDownloadPath dereferences fileUrl, which the validity check above
                // guarantees is non-null.
                notifyResult(
                    -1003,
                    "storage available but download path return null",
                    null
                )
                return
            }
        val zipFile = File(zipDownloadPath)
        // The ext switches are stored for later runs. getReadyAssetsInfo and isAssetsUnzipped read
        // separateSo and separateAssets, assembleAssets reads preDownloadMaxCount, and
        // scheduleDownloadRetry reads retryDownloadMaxCount. A null ext writes 0 or false for
        // each.
        assetsInfo?.run {
            val extObj = assetsInfo!!.extObj
            MMKVUtil.encodeInt("dartVmLeakSwitch", extObj?.dartVmLeakSwitch ?: 0)
            MMKVUtil.encodeBool("preDownloadSubPackage", extObj?.preDownloadSubPackage == 1)
            MMKVUtil.encodeBool("stopDownloadWhenGameStart", extObj?.stopDownloadWhenGameStart == 1)
            MMKVUtil.encodeBool("stopDownloadWhenUserClose", extObj?.stopDownloadWhenUserClose == 1)
            MMKVUtil.encodeInt("preDownloadMaxCount", extObj?.preDownloadMaxCount ?: 0)
            MMKVUtil.encodeInt("retryDownloadMaxCount", extObj?.retryDownloadMaxCount ?: 0)
            MMKVUtil.encodeInt("separateSo", extObj?.separateSo ?: 0)
            MMKVUtil.encodeInt("separateAssets", extObj?.separateAssets ?: 0)
        }
        //check file exists
        if (zipFile.exists() && zipFile.length() == assetsInfo?.fileSize?.toLong() ?: 0L && checkFileMd5(
                zipFile
            )
        ) {
            // A zip already on disk with the expected byte length and a matching MD5 skips the
            // network and goes straight to unzipping.
            TLog.i("AssetsLoader", "assets file already downloaded")
            assetsInfo!!.localZipPath = zipDownloadPath
            //直接解压
            unzipAssetsFile()
            return
        }
        if (assetsInfo == null || assetsInfo?.fileUrl == null || assetsInfo!!.fileUrl!!.isEmpty()) {
            TLog.e("AssetsLoader", "downloadAssetsFile file url is empty")
            notifyResult(-1002, "asset url is empty", null)
            return
        }
        TLog.i("AssetsLoader", "start downloadAssetsFile url not empty")

        //创建文件夹
        zipFile.parentFile?.mkdirs()
        //支持断点续传
        val startIndex = Ref.LongRef()
        // To resume, the length of an existing partial file becomes the first byte to fetch and
        // the starting progress value, both held in mutable boxes shared with the callback.
        if (zipFile.exists()) startIndex.element = zipFile.length()
        val progress = Ref.IntRef()
        progress.element = startIndex.element.toInt()
        // The file is opened in "rwd" mode, so each content write is synced to storage. The open
        // file is handed to DownloadCallback.
        val file = RandomAccessFile(zipFile, "rwd")
        TLog.i("AssetsLoader", "start downloadAssetsFile startIndex : ${startIndex.element}")
        val fileSize = assetsInfo!!.fileSize
        // With 4000 bytes on disk and fileSize 10000, this asks for "bytes=4000-9999"; with no
        // file on disk it asks for "bytes=0-".
        val range = if (startIndex.element > 0) "bytes=${startIndex.element}-${fileSize - 1}" else "bytes=0-"
        val request = Request.Builder().header("RANGE", range).url(assetsInfo!!.fileUrl!!).build()
        // The call runs asynchronously on OkHttp threads. DownloadCallback receives the loader,
        // the open file, the resume offset, the progress box, the zip file and its path.
        val call = httpClient.newCall(request)
        call.enqueue(
            DownloadCallback(
                file,
                this,
                startIndex,
                progress,
                zipFile,
                zipDownloadPath
            )
        )
    }

    /**
     * The zip goes to the external "assets" files dir when external free space exceeds one package
     * size, and otherwise to the internal files dir. For example, a URL ending "/pkg.zip" gives
     * "<dir>/zip/<REVISION>_pkg.zip". This requires assetsInfo and fileUrl to be non-null.
     */
    private fun getZipDownloadPath(): String? {
        val downloadFileName = assetsInfo!!.fileUrl!!
        val fileName = downloadFileName.substring(downloadFileName.lastIndexOf("/") + 1)
        val externalStoragePath = if (isExternalSpaceEnough(1)) {
            context.getExternalFilesDir("assets")?.absolutePath
        } else {
            null
        }
        val internalStoragePath = externalStoragePath ?: StoragePathHelper.getFilesDirPath(context)
        TLog.i("AssetsLoader", "getZipDownloadPath $internalStoragePath")
        return StringBuilder().run {
            append(internalStoragePath)
            append(File.separator)
            append("zip")
            append(File.separator)
            append(Const.REVISION)
            append("_")
            append(fileName)
            toString()
        }
    }


    /**
     * The unzip target is internal storage when free space there exceeds twice the package size,
     * and external storage otherwise; it returns null when the chosen directory is null. The path
     * ends in the device ABI, which resolveAssetsPath later compares.
     */
    private fun getUnzipOutputPath(): String? {
        val internalFilesDirPath = if (isInternalSpaceEnough(2)) {
            StoragePathHelper.getFilesDirPath(context)
        } else {
            context.getExternalFilesDir("assets")?.absolutePath
        }
        TLog.i("AssetsLoader", "getUnzipOutputPath $internalFilesDirPath")
        return internalFilesDirPath?.let {
            StringBuilder().run {
                append(it)
                append(File.separator)
                append("cyriren_assets")
                append(File.separator)
                append(DeviceInfo.getAbi())
                toString()
            }
        }
    }

    /**
     * Verifies the zip, extracts it under the ABI directory, records the MD5 and path for this app
     * version and deletes the zip. Every exit calls notifyResult, and the finally block prunes
     * unzip records of other app versions.
     */
    internal fun unzipAssetsFile() {
        try {
            // Work is skipped when a usable directory exists and the stored MD5 matches the
            // server's; success is then reported with the recorded path.
            if (isAssetsUnzipped() && !isSubPackageMd5Changed()) {
                TLog.i("AssetsLoader", "assets prepared..")
                assetsInfo!!.localAssetsPath = resolveAssetsPath()
                notifyResult(0, "successfully decompressed before", assetsInfo)
                return
            }

            // 解压前校验资源包md5
            val localZip = File(assetsInfo!!.localZipPath!!)
            // A zip with the wrong MD5 is deleted, so the next attempt downloads the package again
            // instead of resuming from bad bytes.
            if (!checkFileMd5(localZip)) {
                TLog.e("AssetsLoader", "assets file md5 mismatch, expected ${assetsInfo?.md5}")
                reportAssetsUnzip(-3, "md5 mismatch", assetsInfo?.md5)
                localZip.delete()
                notifyResult(-1006, "assets file md5 mismatch", null)
                return
            }

            // 解压到目标目录 cyriren_assets/架构
            downloadStartTime = System.currentTimeMillis()

            // The timer was restarted just above, so the unzip report measures extraction only.
            val customAssetsPath: String? = getUnzipOutputPath()

            TLog.i("AssetsLoader", "final customAssetsPath: $customAssetsPath")
            if (customAssetsPath == null) {
                notifyResult(
                    -1009,
                    "assets file download but unzip path return null",
                    null
                )
                return
            }
            val baseFile = File(customAssetsPath)
            FileHashUtil.prepareDirectory(baseFile)
            // The directory is created here only if it is still missing after prepareDirectory.
            if (!baseFile.exists()) {
                //文件不存在 就创建
                baseFile.mkdirs()
            }
            //解压缩前路径是assetsInfo!!.localZipPath，解压缩后路径是customAssetsPath
            TLog.i(
                "AssetsLoader",
                "start unzip file ${assetsInfo!!.localZipPath} to $customAssetsPath..."
            )
            // The error flag is set only when closing streams fails. It stops extraction and leads
            // to -1006.
            var hasUnzipErr = false; var unzipErrMsg = "";

            val zipFile = ZipFile(assetsInfo!!.localZipPath!!)
            val entries = zipFile.entries()
            // One 2 KB buffer is reused for every entry.
            val buff = ByteArray(2048)
            // Process each entry
            while (entries.hasMoreElements()) {
                // Each entry name, resolved under the target, must stay inside the base
                // directory's canonical path plus a separator. For example, "../x" resolves
                // outside and throws, and the catch below turns that into -1006 and removes the
                // record.
                val entry = entries.nextElement()
                // 校验条目名称/路径遍历漏洞
                if (entry != null && entry.getName() != null) {
                    //用于解决Zip解压路径穿越漏洞
                    val canonicalizedPath = File(customAssetsPath, entry.getName()).canonicalPath
                    if (!canonicalizedPath.startsWith(
                            baseFile.canonicalPath + File.separator
                        )
                    ) {
                        throw SecurityException("Illegal this: " + entry.getName())
                    }
                }
                // Entries with empty names and macOS metadata entries containing __MACOSX are
                // skipped.
                val zipfileName = entry.name
                // 过滤非法条目名称
                if (zipfileName.isEmpty()) continue
                // 过滤 MacOS 元数据文件
                if (zipfileName.contains("__MACOSX")) continue
                val childFilePath = StringBuilder().run {
                    append(customAssetsPath)
                    append(File.separator)
                    append(zipfileName)
                    toString()
                }
                val childFile = File(childFilePath)
                // Parents of file entries are created on demand, so the order of entries in the
                // archive does not matter.
                if (entry.isDirectory) {
                    // Create folder
                    childFile.mkdir()
                } else {
                    // Create file
                    childFile.parentFile?.mkdirs()
                    val inputStream = zipFile.getInputStream(entry)
                    val bufferedInputStream = BufferedInputStream(inputStream)
                    val bufferedOutputStream = FileOutputStream(childFile)
                    // Copies until read returns -1. An exception during copying goes to the outer
                    // catch, not to the close handler below.
                    var count = bufferedInputStream.read(buff)
                    while (count != -1) {
                        bufferedOutputStream.write(buff, 0, count)
                        count = bufferedInputStream.read(buff)
                    }
                    bufferedOutputStream.flush()
                    try {
                        bufferedInputStream.close()
                        bufferedOutputStream.close()
                        inputStream.close()
                    } catch (e: Throwable) {
                        TLog.e("AssetsLoader", "unzip err", e)
                        hasUnzipErr = true
                        unzipErrMsg = e.message ?: ""
                        break
                    }
                }
            }

            // The unzip report code is 0 or -1 here, -2 from the catch and -3 for an MD5 mismatch.
            val code = if (!hasUnzipErr) 0 else -1
            reportAssetsUnzip(code, "", assetsInfo?.md5)
            if (hasUnzipErr) {
                notifyResult(-1006, "unzip err: $unzipErrMsg", null)
                return
            }
            TLog.i("AssetsLoader", "unzip file done")
            // Success is posted to the main looper. The MD5 and the version-key path written next
            // are what isSubPackageMd5Changed and resolveAssetsPath read on later calls.
            assetsInfo!!.localAssetsPath = customAssetsPath
            notifyResult(0, "success", assetsInfo)
                if (assetsInfo!!.md5 != null) {
                    MMKVUtil.encodeString("subPackageMD5", assetsInfo!!.md5!!)
            }
            MMKVUtil.encodeString(getVersionKey(), customAssetsPath)
            TLog.i(
                "AssetsLoader",
                "delete zip file, assets unzip to customAssetsPath:${customAssetsPath}"
            )
            // The zip is deleted only after a successful extraction. On failure it stays, and
            // downloadAssetsFile reuses it when its size and MD5 match.
            val localZipFile = File(assetsInfo!!.localZipPath!!)
            localZipFile.delete()
        } catch (e: Throwable) {
            // Any exception, including the entry-path check, removes this version's unzip record
            // so the directory is not reused.
            reportAssetsUnzip(-2, e.message ?: "", assetsInfo?.md5)
            TLog.e("AssetsLoader", "unzip assets file err: ", e);
            MMKVUtil.remove(getVersionKey())
            notifyResult(-1006, "unzip failed", null)
        } finally {
            // Runs on every exit and keeps only the record whose key equals the current version
            // key, so records of other app versions are dropped.
            TLog.i("AssetsLoader", "clean stale version info");
            //清理缓存，只保留当前版本的解压记录
            MMKVUtil.removeKeyContains(
                { item ->
                    item.contains("version_unzipped") && item != getVersionKey()
                }
            )
        }
    }

    /**
     * This per-app-version key holds the unzip path and is shaped "<appVersion>_version_unzipped".
     */
    private fun getVersionKey(): String {
        return UserMgr.getInstance().appVersion + "_version_unzipped"
    }

    /**
     * Compares the server MD5 with the stored one. Two nulls count as unchanged, and a null
     * assetsInfo compares as a null MD5.
     */
    private fun isSubPackageMd5Changed(): Boolean {
        val subPackageMd5 = assetsInfo?.md5
        val localSubPackageMd5 = MMKVUtil.decodeString("subPackageMD5")
        TLog.d("AssetsLoader", "subPackageMd5: $subPackageMd5 localSubPackageMd5 $localSubPackageMd5")
        return localSubPackageMd5 != subPackageMd5
    }

    /**
     * True when the stored app version differs from the running one; saveCurrentVersion keeps the
     * stored value current.
     */
    private fun isAppVersionChanged(): Boolean {
        val saveAppVersion = MMKVUtil.decodeString("currentVersion", "")
        val currentVersion = UserMgr.getInstance().appVersion
        TLog.d("AssetsLoader", "saveAppVersion: $saveAppVersion currentVersion $currentVersion")
        return saveAppVersion != currentVersion
    }

    /**
     * Resets the pre-download counter only when the app version is the same and the server MD5
     * differs from the stored one, so a new package within one version gets a fresh request
     * budget.
     */
    private fun updateConfigOnVersionChange() {
        if (isAppVersionChanged() || !isSubPackageMd5Changed()) {
            return
        }
        TLog.d("AssetsLoader", "updateConfig as CurrentVersionMd5Change")
        MMKVUtil.encodeInt("preDownloadRequestCountCurrentVersionEvent", 0)
    }

    /**
     * On an app version change, this resets the pre-download counter, stores the new version and
     * re-arms the once-per-version load report.
     */
    private fun saveCurrentVersion() {
        if (!isAppVersionChanged()) {
            return
        }
        MMKVUtil.encodeInt("preDownloadRequestCountCurrentVersionEvent", 0)
        MMKVUtil.encodeString("currentVersion", UserMgr.getInstance().appVersion)
        MMKVUtil.encodeBool("hasUploadCurrentVersionAssetsLoadSuccessEvent", false)
    }

    /**
     * Failures are notified here with -1001, so callers only need to stop.
     */
    private fun isAssetsInfoValid(): Boolean {
        if (assetsInfo == null) {
            TLog.e("AssetsLoader", "downloadAssetsFile: assetsInfo error")
            notifyResult(-1001, "assets error: assetsInfo obj null", null)
            return false
        }
        if (assetsInfo!!.fileUrl == null || assetsInfo!!.fileUrl!!.isEmpty()) {
            TLog.e("AssetsLoader", "downloadAssetsFile: assetsInfo error:file url empty")
            notifyResult(-1001, "assets error: file url is empty", null)
            return false
        }
        return true
    }

    /**
     * The central result path: clears the busy flag, turns a success after cancellation into
     * -1007, posts dispatch to the main looper and sends the load report.
     */
    internal fun notifyResult(code: Int, desc: String, data: AssetsInfo?) {
        // For -1007 the flag is left as it is. The cancelled-success branch clears it itself, and
        // stopDownloadWhenGameStart clears it before any result.
        if(code != -1007) {
            downloading = false
        }

        // For example, a download that finishes with code 0 after a cancel is reported as -1007,
        // and no success reaches listeners.
        if (cancelled && code == 0) {
            downloading = false
            notifyResult(-1007, "download success but user cancer", null)
            return
        }

        handler.post {
            dispatchResult(code, data, desc)
        }
        reportLoadResult(code, "user see downloading page,$desc")
    }

    /**
     * Each listener gets onSuccess with non-null data for code 0, or onFailure with the code and
     * text otherwise. The list is then cleared, so each listener hears one result.
     */
    private fun dispatchResult(code: Int, data: AssetsInfo?, desc: String?) {
        callbacks.forEach {
            if (code == 0) {
                it.onSuccess(data!!)
            } else {
                it.onFailure(code, desc ?: "")
            }
        }
        callbacks.clear()
    }

    /**
     * Progress is posted to the main looper, and unlike results it leaves listeners registered.
     */
    internal fun notifyProgress(current: Int, max: Int) {
        handler.post {
            dispatchProgress(current, max)
        }
    }

    private fun dispatchProgress(current: Int, max: Int) {
        callbacks.forEach {
            it.onProgress(current, max)
        }
    }

    //游戏开始时，如果还在下载 立即停止
    fun stopDownloadWhenGameStart() {
        // Drops pending retries. If a load is running, it marks the load cancelled and idle
        // without notifying, so a later success from that load is reported as -1007.
        handler.removeMessages(requestMessageWhat)
        handler.removeMessages(downloadMessageWhat)
        if (!downloading)
            return
        cancelled = true
        downloading = false
        if (MMKVUtil.decodeBool("report_assets_stop_download_when_game_start", false)) {
            ReportUtil.reportEvent(
                "ei", mapOf<String, String>(
                    "name" to "assets_stop_download_when_game_start",
                    "duration" to (System.currentTimeMillis() - startTime).toString()
                )
            )
        }
    }

    fun cancel() = cancelDownload()

    //用户点击退出 停止下载
    fun cancelDownload() {
        // Notifies -1007 at once, which clears listeners. downloading is not cleared here, so a
        // running download keeps assembleAssets from starting another until that download reports.
        cancelled = true
        notifyResult(-1007, "cancel by user", null)
        if (MMKVUtil.decodeBool("report_assets_user_exit", false)) {
            ReportUtil.reportEvent(
                "ei", mapOf<String, String>(
                    "name" to "assets_user_exit",
                    "duration" to (System.currentTimeMillis() - startTime).toString()
                )
            )
        }
    }

    /**
     * Sends at most one load report per app version and skips pre-download. The flag and counter
     * resets below happen whether or not the report switch is on.
     */
    private fun reportLoadResult(code: Int, desc: String) {
        // 预下载异常不上报
        if (preDownload) {
            return;
        }
        if (MMKVUtil.decodeBool("hasUploadCurrentVersionAssetsLoadSuccessEvent")) {
            return;
        }
        //代表成功上报一次
        MMKVUtil.encodeBool("hasUploadCurrentVersionAssetsLoadSuccessEvent", true)
        //重置请求assets_info次数
        MMKVUtil.encodeInt("preDownloadRequestCountCurrentVersionEvent", 0)
        // 存储相关失败时附带磁盘可用空间信息
        var desc = desc
        // For the storage-related codes -1006 and -1003, free internal and external space and the
        // mount state are appended.
        if (code == -1006 || code == -1003) {
            desc += (" | internalSize " + DeviceInfo.getInternalAvailableSize() + " externalSize " +
                    DeviceInfo.getAvailableSize(
                        context.getExternalFilesDir(
                            null
                        )?.absolutePath
                    ) + " mounted " + Environment.getExternalStorageState())
        }
        // The event is sent only when this switch is on; it is off by default.
        if (MMKVUtil.decodeBool("report_assets_loaded", false)) {
            ReportUtil.reportEvent(
                "ei", mapOf<String, String>(
                    "name" to "assets_loaded",
                    "duration" to (System.currentTimeMillis() - startTime).toString(),
                    "code" to code.toString(),
                    "desc" to desc,
                    "sdk_version" to UserMgr.getInstance().appVersion
                )
            )
        }
    }

    /**
     * The download report is on unless switched off. desc carries the download retry count, and
     * extra is stringified, so null becomes "null".
     */
    internal fun reportAssetsDownloaded(code: Int, desc: String, extra: String?) {
        if (!MMKVUtil.decodeBool("report_assets_downloaded", true)) {
            return
        }
        ReportUtil.reportEvent(
            "ei", mapOf<String, String>(
                "name" to "assets_downloaded",
                "duration" to (System.currentTimeMillis() - downloadStartTime).toString(),
                "code" to code.toString(),
                "desc" to desc + "recount:" + retryCount,
                "extra" to extra.toString()
            )
        )
    }

    /**
     * Packages whose MD5 is unchanged are reported only under the optional switch, which is off by
     * default; changed ones are reported under the main switch, which is on by default.
     */
    private fun reportGetAssetsInfo(code: Int, desc: String, extra: String?) {
        if (!isSubPackageMd5Changed()) {
            TLog.d("AssetsLoader", "isSubPackageMd5Change false")
            if (MMKVUtil.decodeBool("report_get_assets_info_optional", false)) {
                reportGetAssetsInfoEvent(code, desc, extra);
                return;
            }
            return;
        }
        TLog.d("AssetsLoader", "isSubPackageMd5Change true")
        if (!MMKVUtil.decodeBool("report_get_assets_info", true)) {
            return;
        }
        reportGetAssetsInfoEvent(code, desc, extra);
    }


    /**
     * Duration is measured from downloadStartTime, which equals the load start until a download or
     * unzip begins.
     */
    private fun reportGetAssetsInfoEvent(code: Int, desc: String, extra: String?) {
        ReportUtil.reportEvent(
            "ei", hashMapOf<String, String>(
                ("name" to "get_assets_info"),
                ("duration" to (System.currentTimeMillis() - downloadStartTime).toString()),
                ("code" to code.toString()),
                ("desc" to desc + " retrycount:" + apiRetryCount),
                ("extra" to extra.toString())
            )
        )
    }

    /**
     * The unzip report is on unless switched off.
     */
    private fun reportAssetsUnzip(code: Int, desc: String, extra: String?) {
        if (!MMKVUtil.decodeBool("report_assets_unzip", true)) {
            return
        }
        ReportUtil.reportEvent(
            "ei", mapOf<String, String>(
                "name" to "assets_unzip",
                "duration" to (System.currentTimeMillis() - downloadStartTime).toString(),
                "code" to code.toString(),
                "desc" to desc,
                "extra" to extra.toString()
            )
        )
    }

    /**
     * The delay is 2^retryCount seconds: retries 1 to 5 wait 2, 4, 8, 16 and 32 s, and a sixth
     * would wait 64 s, capped to 60. The maximum defaults to 5 only while nothing is stored; a
     * stored 0 from ext disables retries. Giving up notifies -1003.
     */
    internal fun scheduleDownloadRetry() {
        val retryMax = MMKVUtil.decodeInt("retryDownloadMaxCount", 5)
        if (retryCount < retryMax) {
            retryCount++
            //2s,4s,8s,16s
            var delay = (1 shl retryCount) * 1000L
            //保证60s内一定可以触发
            delay = delay.coerceAtMost(60000L)
            TLog.i("AssetsLoader", "retry download time: $retryCount delay time:$delay")
            handler.sendMessageDelayed(handler.obtainMessage(downloadMessageWhat), delay)
        } else {
            TLog.e("AssetsLoader", "retryDownload give up after $retryCount times")
            downloading = false
            notifyResult(-1003, "give up after $retryCount retries", null)
        }
    }

    /**
     * The delay is 4^apiRetryCount seconds with no cap, for example 4, 16, 64 and 256 s. The limit
     * comes from retryDownloadMaxCount, with a default of 10 here. At the limit nothing more
     * happens, since the failure was already notified.
     */
    private fun scheduleApiRetry() {
        val retryMax = MMKVUtil.decodeInt("retryDownloadMaxCount", 10)
        if (apiRetryCount < retryMax) {
            apiRetryCount++
            //4s,16s,64s
            val delay = 1000 * 4.0.pow(apiRetryCount.toDouble())
            TLog.i("AssetsLoader", "retry request asset api time: $apiRetryCount delay time:$delay")
            handler.sendMessageDelayed(handler.obtainMessage(requestMessageWhat), delay.toLong())
        }
    }

    /**
     * Returns false whenever the expected MD5 is null, so a package without an MD5 never passes.
     */
    private fun checkFileMd5(file: File): Boolean {
        val fileHash = FileHashUtil.computeMd5(file)
        return if (assetsInfo?.md5 != null && assetsInfo!!.md5 == fileHash) {
            true
        } else false
    }

    /**
     * The recorded directory counts as usable only if its top-level entries fit the stored split
     * flags. Both flags need flutter_assets and a snapshot file, one flag needs only its own item,
     * and with neither flag this returns false.
     */
    private fun isAssetsUnzipped(): Boolean {
        val resolveAssetsPath = resolveAssetsPath()
        if (resolveAssetsPath.length == 0) {
            return false
        }
        val pkgContainsSoPart = MMKVUtil.decodeInt("separateSo", 0) == 1
        val pkgContainFlutterAssets = MMKVUtil.decodeInt("separateAssets", 0) == 1
        val files = File(resolveAssetsPath).listFiles() ?: return false
        var foundAssets = false
        var foundSoSnapshot = false
        for (file in files) {
            if (file.name == "flutter_assets") {
                foundAssets = true
            }
            if (file.name == "VmSnapshotData.dat" || file.name == "IsolateSnapshotData.dat") {
                foundSoSnapshot = true
            }
        }
        TLog.i(
            "AssetsLoader", "pkgContainsSoPart: $pkgContainsSoPart"
                + " pkgContainFlutterAssets:" + pkgContainFlutterAssets + " foundAssets:" + foundAssets + " foundSoSnapshot:" + foundSoSnapshot
        )
        return if (pkgContainsSoPart && pkgContainFlutterAssets) {
            foundAssets && foundSoSnapshot
        } else if (pkgContainFlutterAssets) {
            foundAssets
        } else if (pkgContainsSoPart) {
            foundSoSnapshot
        } else false
    }

    /**
     * 检查外部sdcard 剩余空间足否足够
     */
    private fun isExternalSpaceEnough(spaceRatio: Int): Boolean {
        // The required space is the package size times the ratio. For example, with size
        // 50,000,000 and ratio 2, free space must exceed 100,000,000; with no info, anything above
        // 0 is enough.
        val spaceRequired = assetsInfo?.fileSize ?: 0
        return (DeviceInfo.getAvailableSize(context.getExternalFilesDir(null)?.absolutePath)
                ) > spaceRequired * spaceRatio
    }

    /**
     * Applies the same size-times-ratio rule to internal storage.
     */
    private fun isInternalSpaceEnough(spaceRatio: Int): Boolean {
        val spaceRequired = assetsInfo?.fileSize ?: 0
        return (DeviceInfo.getInternalAvailableSize()) > spaceRequired * spaceRatio
    }

    /**
     * Returns this app version's recorded unzip path, or a fresh target path when the last segment
     * of the record is not the current ABI. For example, a recorded ".../cyriren_assets/arm64-v8a"
     * on an "armeabi-v7a" device yields the armeabi-v7a target, which isAssetsUnzipped then
     * inspects.
     */
    private fun resolveAssetsPath(): String {
        val abi = DeviceInfo.getAbi()
        val unzippedPath = MMKVUtil.decodeString(getVersionKey()) ?: ""
        // nothing recorded for this version: no path (isAssetsUnzipped reads "" so)
        if (unzippedPath.isEmpty()) return ""
        val localAbi = unzippedPath.substring(unzippedPath.lastIndexOf("/") + 1, unzippedPath.length)
        if (abi != localAbi) {
            TLog.e("AssetsLoader", "cpu change , re init file path")
            return getUnzipOutputPath() ?: ""
        }
        return unzippedPath
    }
}
