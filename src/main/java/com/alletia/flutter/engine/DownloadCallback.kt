/*
 * An OkHttp callback that writes into a RandomAccessFile it is handed, through startIndex and
 * progress, which are mutable holders, so changes made here are visible to whoever passed them in.
 * Each handled path closes the file before it reports, retries or unzips; success reports code 0,
 * records zipPath on the loader's assetsInfo and starts the unzip.
 */
package com.alletia.flutter.engine

import com.alletia.common.log.TLog
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Writes the downloaded package into the zip file from startIndex on (a resumed download continues where the file
 * ends), reports the progress, then has the loader check and unzip it. A failed request is retried by the loader;
 * a write that fails for want of space ends with -1008.
 */
class DownloadCallback(
    private val file: RandomAccessFile,
    private val loader: AssetsLoader,
    private val startIndex: Ref.LongRef,
    private val progress: Ref.IntRef,
    private val zipFile: File,
    private val zipPath: String
) : Callback {

    /**
     * No response arrived: the file is closed first, and the report uses -1 with the exception's
     * message, or an empty one.
     */
    override fun onFailure(call: Call, e: IOException) {
        TLog.e("AssetsLoader", "download failed: $e")
        close()
        loader.reportAssetsDownloaded(-1, e.message ?: "", loader.assetsInfo?.md5)
        loader.scheduleDownloadRetry()
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response and its body on every exit, including the early return below.
        response.use {
            val body = response.body
            // An HTTP error or missing body is handled like a network failure but reported as -2
            // with the status, e.g. "http 404".
            if (!response.isSuccessful || body == null) {
                close()
                loader.reportAssetsDownloaded(-2, "http ${response.code}", loader.assetsInfo?.md5)
                loader.scheduleDownloadRetry()
                return
            }
            // Expected size for progress and the storage check; 0 when the loader holds no info.
            val total = loader.assetsInfo?.fileSize ?: 0
            try {
                // a server that ignores the range sends the whole file again (200, not 206)
                if (response.code != 206 && startIndex.element > 0) {
                    // Restarting at byte 0 keeps the full body from landing after the old bytes:
                    // with 4000 bytes kept, a 200 would otherwise be written from offset 4000 on.
                    startIndex.element = 0
                    progress.element = 0
                    file.setLength(0)
                }
                // On a 206 writing resumes at startIndex, after the bytes earlier attempts kept.
                file.seek(startIndex.element)
                val buffer = ByteArray(8192)
                val input = body.byteStream()
                // Progress counts bytes of the whole file, continuing from the resumed amount, and
                // is reported after every chunk of at most 8192 bytes.
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    file.write(buffer, 0, read)
                    progress.element += read
                    loader.notifyProgress(progress.element, total)
                }
            } catch (e: IOException) {
                close()
                TLog.e("AssetsLoader", "download write failed: $e")
                if ((zipFile.parentFile?.usableSpace ?: 0L) < total - progress.element) {
                    loader.notifyResult(-1008, "no enough storage", null)
                } else {
                    loader.scheduleDownloadRetry()
                }
                return
            }
            // The handle is released before the zip is reported and unzipped.
            close()
            loader.reportAssetsDownloaded(0, "", loader.assetsInfo?.md5)
            // Recorded on the loader's info first, so the path is in place when unzipping starts.
            loader.assetsInfo?.localZipPath = zipPath
            loader.unzipAssetsFile()
        }
    }

    /**
     * Close errors are only logged, since each caller goes on to report or retry regardless.
     */
    private fun close() {
        try {
            file.close()
        } catch (e: IOException) {
            TLog.e("AssetsLoader", "close zip file: $e")
        }
    }
}
