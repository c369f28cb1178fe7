/*
 * Fetches, verifies and unpacks a downloadable "conch" zip bundle. getPatchInfo asks the server
 * for patch info. A rollback flag or an empty URL turns the feature off and wipes the download
 * directory. Otherwise startDownload either reuses a cached zip or removes stale files and streams
 * the zip through DownloadCallback on an OkHttp thread, which checks its size and MD5 before
 * unzipArchive extracts it into a directory named after the MD5. The flags downloading and
 * cancelled, and the timer downloadStartTime, are shared between the calling thread and that
 * callback, and setContext must run before any directory access.
 */
package com.alletia.flutter.engine

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.flutter.im.SliceModeConfig
import com.alletia.cyriren.utils.FileHashUtil
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback
import com.alletia.cyriren.utils.report.ReportUtil
import crashlog.CrashLogger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object ConchDownloader {

    /**
     * Must be set through setContext before anything reaches getDownloadDir; reading it earlier
     * throws because it is lateinit.
     */
    private lateinit var context: Context
    /**
     * True from enqueue until the callback reaches a handled outcome. While it is set,
     * getPatchInfo will not start a second download, and stopDownload raises cancelled only while
     * it is set.
     */
    private var downloading: Boolean = false
    /**
     * Polled after each buffer read in onResponse and used for the message in onFailure; it is
     * reset when a new download starts.
     */
    private var cancelled: Boolean = false
    /**
     * Start of the current timed stage. startDownload and unzipArchive reset it, and the report
     * methods send the milliseconds elapsed since it as duration.
     */
    private var downloadStartTime: Long = System.currentTimeMillis()

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Does nothing unless SliceModeConfig.conchMode is set. The try covers only issuing the
     * request, not code that runs later inside the callback.
     */
    fun getPatchInfo() {
        if (!SliceModeConfig.conchMode) {
            TLog.i("ConchDownloader", "non conch mode, version: ${UserMgr.instance.getAppVersion()}")
            return
        }
        try {
            CoreNet.getInstance().postApi(
                "config/client_version_update",
                null,
                object : INetCallback<PatchInfo?> {
                    override fun onResult(code: Int, msg: String, data: PatchInfo?) {
                        // The event code is 0 only when the server code is 0 and data carries a
                        // non-empty fileUrl, otherwise -1001. The extra field becomes the string
                        // "null" when data is null.
                        ReportUtil.reportEvent(
                            "ei",
                            hashMapOf(
                                "name" to "get_conch_info",
                                "duration" to (System.currentTimeMillis() - downloadStartTime).toString(),
                                "code" to (if (code == 0 && data != null && data.fileUrl.isNotEmpty()) 0 else -1001).toString(),
                                "desc" to msg,
                                "extra" to data?.fileUrl.toString()
                            )
                        )
                        TLog.d("ConchDownloader", "conch update data: $data")
                        if (null == data) {
                            TLog.e("ConchDownloader", "get patch file error:code:$code msg:$msg")
                            return
                        }
                        // Turning the feature off raises the cancel flag for a running download,
                        // stores "conch_on" as false and deletes the whole download directory,
                        // including extracted patches.
                        if (data.shouldRollbackFlag || data.fileUrl.isEmpty()) {
                            TLog.e("ConchDownloader", "disable conch")
                            stopDownload()
                            MMKVUtil.encodeBool("conch_on", false)
                            FileHashUtil.delete(File(getDownloadDir()))
                        } else {
                            MMKVUtil.encodeBool("conch_on", true)
                            // Patch info that arrives during a download neither restarts nor
                            // replaces the running task.
                            if (!downloading) {
                                startDownload(data)
                            } else {
                                TLog.d("ConchDownloader", "now is DownLoading, wait current task finish")
                            }
                        }
                    }
                }
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            CrashLogger.report("ConchDownloader_getPatchInfo", e)
        }
    }

    /**
     * Receives the OkHttp result for one zip download, writes it to dstFile and checks it against
     * patchFile's md5. Its handled outcomes clear downloading and report a conch_downloaded event
     * with code 0, -1 or -3.
     */
    class DownloadCallback(
        dstFile: File,
        patchFile: PatchInfo
    ) : Callback {
        private val mPatchFile: PatchInfo = patchFile
        private val mDstFile: File = dstFile

        /**
         * On a network failure or a cancelled call, any partial file is removed and -3 is
         * reported, with "cancelled" as the message when stopDownload had raised the flag.
         */
        override fun onFailure(call: Call, e: IOException) {
            downloading = false
            val msg = if (cancelled) "cancelled" else e.message ?: "null"
            TLog.e("ConchDownloader", "download failed, err: $msg")
            if (mDstFile.exists()) {
                FileHashUtil.delete(mDstFile)
            }
            reportDownloaded(-3, msg)
        }

        /**
         * Streams the body into mDstFile in 2048-byte chunks, then rejects the file if its size or
         * MD5 does not match. Only a file that passes both checks is handed to unzipArchive.
         */
        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            val responseBody = response.body
            if (responseBody == null) {
                TLog.e("ConchDownloader", "response body null")
                downloading = false
                reportDownloaded(-3, "null")
                return
            }
            val inputStream = responseBody.byteStream()
            val contentLength = responseBody.contentLength()
            val outputStream = FileOutputStream(mDstFile)
            val buffer = ByteArray(2048)
            var bytesRead = 0L
            try {
                while (true) {
                    val read = inputStream.read(buffer)
                    // read returns -1 at the end of the stream; a result of 0 also ends the loop.
                    if (read <= 0) {
                        break
                    }
                    // Cancellation is checked once per chunk, so a stop takes effect at the next
                    // read. The partial file is deleted and -3 "cancelled" is reported.
                    if (cancelled) {
                        TLog.e("ConchDownloader", "downloading cancelled by user stop")
                        downloading = false
                        inputStream.close()
                        outputStream.close()
                        FileHashUtil.delete(mDstFile)
                        reportDownloaded(-3, "cancelled")
                        return
                    }
                    bytesRead += read
                    outputStream.write(buffer, 0, read)
                }
                outputStream.flush()
            } catch (e: IOException) {
                // A read or write error drops the partial file. The closes are wrapped so that a
                // second failure cannot skip the delete and the report.
                downloading = false
                TLog.e("ConchDownloader", "download failed, err: ${e.message}")
                runCatching { outputStream.close() }
                runCatching { inputStream.close() }
                FileHashUtil.delete(mDstFile)
                reportDownloaded(-3, e.message ?: "null")
                return
            }
            TLog.d(
                "ConchDownloader",
                "downloading = $downloading readLen = $bytesRead, totalLen = $contentLength"
            )
            inputStream.close()
            outputStream.close()
            // The flag is cleared before the checks below, so a new download may start while they
            // run.
            downloading = false
            // contentLength is -1 when the server does not send it
            if (contentLength >= 0 && bytesRead != contentLength) {
                // Reached only when the server sent a length that differs from the bytes read. For
                // example, contentLength 1000 with bytesRead 998 deletes the file and reports -3;
                // an unknown length of -1 skips this check.
                FileHashUtil.delete(mDstFile)
                reportDownloaded(-3, "readLen != totalLen")
                return
            }
            // A matching size is not enough: an MD5 mismatch deletes the file and reports -1.
            if (!verifyFileMd5(mDstFile, mPatchFile)) {
                FileHashUtil.delete(mDstFile)
                reportDownloaded(-1, "verify md5 failed")
                return
            }
            TLog.d("ConchDownloader", "conch download success, md5 check pass")
            reportDownloaded(0, "")
            // zipPath must be set before unzipArchive, which opens it as the ZipFile.
            mPatchFile.zipPath = mDstFile.absolutePath
            unzipArchive(mPatchFile)
        }
    }

    /**
     * Null when the app's external "conch" directory is unavailable.
     */
    private fun getDownloadDir(): String? =
        context.getExternalFilesDir("conch")?.absolutePath

    /**
     * Creates <download dir>/<md5> if it is missing, so isUnzipped, which calls this, leaves an
     * empty directory behind as a side effect.
     */
    private fun getPatchDir(md5: String): String? {
        val file = File(getDownloadDir(), md5)
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    /**
     * A cached zip is reused only if it exists, has the expected fileSize, matches the MD5 and its
     * <md5> extraction directory exists. unzipArchive still runs its own completeness check
     * afterwards.
     */
    private fun startDownload(patchFile: PatchInfo) {
        downloadStartTime = System.currentTimeMillis()
        val dir = getDownloadDir()
        if (dir == null) {
            TLog.i("ConchDownloader", "storage available but download path return null")
            return
        }
        val dstFile = File(dir, "${patchFile.md5}.zip")
        val cacheValid = File(dir, patchFile.md5).exists()
        if (dstFile.exists() && dstFile.length() == patchFile.fileSize && verifyFileMd5(dstFile, patchFile) && cacheValid) {
            TLog.i("ConchDownloader", "conch file already downloaded")
            patchFile.zipPath = dstFile.absolutePath
            unzipArchive(patchFile)
            return
        }
        TLog.i(
            "ConchDownloader",
            "start download conch file cacheValid: " + cacheValid + " outFile len:" + dstFile.length()
        )
        dstFile.parentFile?.mkdirs()
        val request = Request.Builder().url(patchFile.fileUrl).build()
        // Runs before the new download, so only entries for this md5, "debug" entries and .json
        // files remain in the directory.
        cleanStaleFiles(patchFile.md5)
        // cancelled is reset here so that a stop raised for an earlier task cannot abort this one.
        downloading = true
        cancelled = false
        OkHttpClient().newCall(request).enqueue(DownloadCallback(dstFile, patchFile))
    }

    /**
     * Deletes every entry in the download directory except names ending in the current md5,
     * "<md5>.zip", "debug" or ".json". Failures are logged and ignored.
     */
    private fun cleanStaleFiles(md5: String) {
        try {
            val localPath = getDownloadDir()
            if (null == localPath) {
                TLog.e("ConchDownloader", "clean stale patch failed, download path return null")
                return
            }
            val listFiles = File(localPath).listFiles()
            if (null == listFiles) {
                TLog.e("ConchDownloader", "clean stale patch failed, files return null")
                return
            }
            for (f in listFiles) {
                val path = f.absolutePath
                // For example, with md5 abc, ".../abc" and ".../abc.zip" stay, while ".../old.zip"
                // and a directory ".../def" are deleted.
                if (!path.endsWith(md5) && !path.endsWith("$md5.zip") && 
                    !path.endsWith("debug") && !path.endsWith(".json")
                ) {
                    TLog.d("ConchDownloader", "delete stale file $path")
                    FileHashUtil.delete(f)
                }
            }
        } catch (e: Throwable) {
            TLog.e("ConchDownloader", "clean stale patch failed", e)
        }
    }

    /**
     * Hashes the whole file with FileHashUtil.md5 and compares the result with the expected md5
     * string. A null patchFile gives false.
     */
    private fun verifyFileMd5(file: File, patchFile: PatchInfo?): Boolean {
        val md5 = FileHashUtil.md5(file)
        return patchFile?.md5 != null && patchFile.md5 == md5
    }

    /**
     * A patch counts as extracted only when both conch_result_main.dat and page_config.json exist
     * in its directory; other files are not checked.
     */
    private fun isUnzipped(patchFile: PatchInfo): Boolean {
        val patchDir = File(getPatchDir(patchFile.md5))
        val patchDirExists = patchDir.exists()
        val h5NotVisual = File(patchDir, "conch_result_main.dat").exists()
        val h5Visual = File(patchDir, "page_config.json").exists()
        return patchDirExists && h5NotVisual && h5Visual
    }

    /**
     * Codes in use: 0 for success, -1 for an MD5 mismatch, and -3 for transport, cancel, null body
     * or length failures.
     */
    private fun reportDownloaded(code: Int, desc: String) {
        ReportUtil.reportEvent(
            "ei",
            mapOf(
                "name" to "conch_downloaded",
                "duration" to (System.currentTimeMillis() - downloadStartTime).toString(),
                "code" to code.toString(),
                "desc" to desc
            )
        )
    }

    /**
     * Codes in use: 0 when extracted, -1 when a stream failed to close, and -2 for any exception
     * during extraction, with its message as desc.
     */
    private fun reportUnzipped(code: Int, desc: String) {
        ReportUtil.reportEvent(
            "ei",
            mapOf(
                "name" to "conch_unzip",
                "duration" to (System.currentTimeMillis() - downloadStartTime).toString(),
                "code" to code.toString(),
                "desc" to desc
            )
        )
    }

    /**
     * Returns true if the patch was already extracted or extraction finishes. Otherwise it clears
     * <md5>, rebuilds it from zipPath and returns false on error, and files written before the
     * error stay on disk.
     */
    private fun unzipArchive(patchFile: PatchInfo): Boolean {
        val patchDir: String
        val patchDirPath: File
        try {
            if (isUnzipped(patchFile)) {
                TLog.e("ConchDownloader", "conch unzipped, skip")
                return true
            }
            // The timer restarts so that conch_unzip reports extraction time only.
            downloadStartTime = System.currentTimeMillis()
            val patchDir2 = getPatchDir(patchFile.md5)
            if (patchDir2 == null) {
                TLog.e("ConchDownloader", "assets file download but unzip path return null")
                return false
            }
            val file = File(patchDir2)
            // The old directory is removed first, so files from an earlier partial extraction do
            // not mix with this one.
            FileHashUtil.delete(file)
            patchDir = patchDir2
            patchDirPath = file
            if (!patchDirPath.exists()) {
                patchDirPath.mkdirs()
            }
            TLog.i("ConchDownloader", "start unzip file ${patchFile.zipPath} ...")
            val zipFile = ZipFile(patchFile.zipPath)
            val entries = zipFile.entries()
            val buffer = ByteArray(2048)
            var errMsg = ""
            var unzipErr = false
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                val name = entry.name
                if (name.isEmpty()) {
                    continue
                }
                // Entries whose names contain __MACOSX are skipped, as are empty names.
                if (name.contains("__MACOSX")) {
                    continue
                }
                val outputFile = File(patchDir, name)
                if (entry.isDirectory) {
                    // Directory entries use mkdir, which needs the parent to exist; file entries
                    // below create any missing parents with mkdirs.
                    outputFile.mkdir()
                } else {
                    val outputFileCanonicalPath = File(patchDir, name).canonicalPath
                    // An entry whose canonical path falls outside patchDir, such as "../x", throws
                    // SecurityException. The outer catch then ends extraction and reports -2.
                    if (!outputFileCanonicalPath.startsWith(patchDirPath.canonicalPath + File.separator)) {
                        throw SecurityException("Illegal this: $name")
                    }
                    outputFile.parentFile?.mkdirs()
                    val inputStream = zipFile.getInputStream(entry)
                    val bis = BufferedInputStream(inputStream)
                    val fos = FileOutputStream(outputFile)
                    var readLen = bis.read(buffer)
                    while (readLen != -1) {
                        fos.write(buffer, 0, readLen)
                        readLen = bis.read(buffer)
                    }
                    fos.flush()
                    // Only close failures set unzipErr and stop the loop; read or write errors go
                    // to the outer catch.
                    try {
                        bis.close()
                        fos.close()
                        inputStream.close()
                    } catch (e4: Throwable) {
                        TLog.e("ConchDownloader", "unzip err", e4)
                        unzipErr = true
                        errMsg = e4.message ?: ""
                        break
                    }
                }
            }
            // desc is always empty here; errMsg appears only in the log below.
            reportUnzipped(
                code = if (unzipErr) -1 else 0,
                desc = ""
            )
            if (!unzipErr) {
                TLog.i("ConchDownloader", "unzip file done")
                return true
            }
            TLog.e("ConchDownloader", "unzip err: $errMsg")
            return false
        } catch (e: Throwable) {
            reportUnzipped(
                -2,
                e.message ?: ""
            )
            TLog.e("ConchDownloader", "unzip assets file err: ", e)
            return false
        }
    }

    /**
     * Only requests cancellation, which onResponse acts on at its next chunk check. It has no
     * effect when nothing is downloading.
     */
    private fun stopDownload() {
        TLog.d("ConchDownloader", "try to stop download task")
        if (downloading) {
            cancelled = true
        }
    }
}
