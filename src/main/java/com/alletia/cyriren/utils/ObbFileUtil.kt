/*
 * Finds this version's expansion archive, pulls native libraries out of the sos.zip archive nested
 * inside it (or inside an APK asset) into a per-version, per-ABI folder under internal files,
 * removes folders left by other versions, and points the Flutter engine at the extracted
 * libapp.so. getObbFilePath picks the archive and getSoDir picks the destination. decompressSoFile
 * and decompressSoFromApk stream the nested archive and pass matching entries to saveStreamToFile,
 * which writes through a temp file. Almost every outcome is sent as an "ei" event through
 * ReportUtil. Public methods catch Throwable instead of rethrowing, so callers learn of success
 * only from the files on disk.
 */
package com.alletia.cyriren.utils

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.ReportUtil
import io.flutter.embedding.engine.FlutterShellArgs
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

object ObbFileUtil {

    private const val TAG = "ObbFileUtil"

    // 辅助方法：查找ZIP条目输入流
    private fun findZipEntryStream(originalStream: InputStream, targetEntryName: String): ZipInputStream? {
        val zipInputStream = ZipInputStream(originalStream)
        var entry: ZipEntry? = null

        // The also block stores the entry before the null check, and the loop ends when nextEntry
        // returns null.
        while (zipInputStream.nextEntry?.also { entry = it } != null) {
            if (entry?.name == targetEntryName) {
                return zipInputStream
            }
        }
        return null
    }

    // 辅助方法：解压匹配的条目
    private fun extractMatchingEntries(zipInputStream: InputStream, targetFiles: List<String>, destinationDir: String): Boolean {
        val iss = ZipInputStream(zipInputStream)
        var allSuc = true
        var has = false
        try {
            var entry: ZipEntry? = null
            while (iss.nextEntry?.also { entry = it } != null) {
                if (targetFiles.contains(entry?.name)) {
                    has = true
                    val filePath = entry?.name!!
                    // saveStreamToFile reads until ZipInputStream returns -1 at the end of the
                    // current entry, so the loop can then move on to the next entry.
                    val suc = saveStreamToFile(iss, filePath, destinationDir)
                    TLog.d(TAG, " save entry ${entry?.name} suc:$suc")
                    allSuc = allSuc && suc
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            // The available-memory figure is divided by 1024 twice before formatting, the same
            // conversion every report in this object uses.
            val availdataSize =
                SizeFormatter.format(AbiUtil.getAvailableMemory() * 1.0 / 1024 / 1024)
            ReportUtil.reportEvent(
                "ei", hashMapOf(
                    "name" to "extract_apk_obb_failed",
                    "code" to 0.toString(),
                    "size" to availdataSize,
                    "desc" to t.message.toString()
                )
            )
            allSuc = false
        }
        return allSuc && has
    }

    /**
     * Relative path of the nested archive inside the outer zip; it changes with the ABI reported
     * by AbiUtil and is shared by both extraction paths.
     */
    private fun getSosZipPath(): String {
        return "ShadowTrackerExtra/Content/libs/${AbiUtil.getAbi()}/sos.zip"
    }

    /**
     * 确保目录存在
     * @param dir 要检查的目录对象
     * @return 是否创建/确认成功
     */
    private fun ensureDirExists(dir: File): Boolean {
        // 删除占位文件
        if (dir.isFile) {
            // A regular file at the directory path would stop mkdirs from working, so it is
            // removed first. If that removal fails, the method throws, and getSoDir's catch
            // reports the failure.
            Log.e(TAG, "delete $dir, it should not a file")
            if (!dir.delete()) {
                throw RuntimeException("delete placeholder file $dir failed")
            }
        }
        // Returns the mkdirs result when the directory was missing and true when it already
        // existed.
        if (!dir.exists()) {
            val mkdirs = dir.mkdirs()
            if (!mkdirs) {
                TLog.e(TAG, "create dir failed")
            }
            return mkdirs
        }
        return true
    }

    /**
     * Used only by getObbFilePath. desc carries the trail of failed lookups, and code is "1" or
     * "-1" depending on whether the final candidate exists.
     */
    private fun reportObbError(desc: String, code: String, extra: String) {
        ReportUtil.reportEvent(
            "ei", hashMapOf(
                "name" to "getObbFileError",
                "code" to code,
                "desc" to desc,
                "extra" to extra,
            )
        )
    }

    /**
     * Sent only when the APK lacks the asset that holds the nested archive.
     */
    private fun reportApkDecompressFailed(desc: String) {
        val availdataSize =
            SizeFormatter.format(AbiUtil.getAvailableMemory() * 1.0 / 1024 / 1024)
        ReportUtil.reportEvent(
            "ei", hashMapOf(
                "name" to "apk_decompress_failed",
                "code" to 0.toString(),
                "size" to availdataSize,
                "extra" to desc,
            )
        )
    }

    /**
     * Copies the stream into a temp file in destinationDir, then renames it to
     * destinationDir/fileName. If the target exists with a different length and the temp is
     * non-empty, the target is deleted and replaced. For example, an existing 1000-byte file meets
     * a new 1200-byte copy, so the old file is removed and the method returns renameTo's result.
     * If the lengths match, or the temp is empty, the existing file is kept and true is returned.
     * With no existing target, even a 0-byte temp is renamed into place. Errors are reported as
     * save_so_failed and return false.
     */
    private fun saveStreamToFile(
        inputStream: InputStream,
        fileName: String,
        destinationDir: String
    ): Boolean {
        var tmpFile: File? = null
        try {
            // Creating the temp file in the destination directory keeps the later renameTo a move
            // within one folder.
            tmpFile = File.createTempFile(fileName, ".tmp", File(destinationDir))
            val file = File("$destinationDir/$fileName")

            // 输入流不关闭，调用方还会继续读取后续条目
            val bis = BufferedInputStream(inputStream)
            val fos = FileOutputStream(tmpFile.path)
            val buffer = ByteArray(4096) // 4KB缓冲区
            var bytesRead = bis.read(buffer)
            while (bytesRead != -1) {
                fos.write(buffer, 0, bytesRead)
                bytesRead = bis.read(buffer)
            }
            // The output is closed before the length checks, so tmpFile.length() reflects every
            // byte written.
            fos.close()
            if (file.exists() && tmpFile.length() > 0 && file.length() != tmpFile.length()) {
                file.delete()
                Log.d(TAG, "$file length(${file.length()} not equals to tmp(${tmpFile.length()}), delete")
            }
            // After a successful rename the temp path no longer exists, so the cleanup in finally
            // only acts on failed or skipped renames.
            return if (!file.exists()) tmpFile.renameTo(file) else {
                if (tmpFile.exists()) tmpFile.delete()
                Log.d(TAG, "$file exist. delete tmp $tmpFile")
                // 如果文件已存在，自动跳过
                true
            }
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
            // save_so_failed save so失败
            val availdataSize =
                SizeFormatter.format(AbiUtil.getAvailableMemory() * 1.0 / 1024 / 1024)
            ReportUtil.reportEvent(
                "ei", hashMapOf(
                    "name" to "save_so_failed",
                    "size" to availdataSize,
                    "desc" to e.message.toString(),
                    "extra" to destinationDir
                )
            )
            return false
        } finally {
            try {
                // Deletion errors here are swallowed so they cannot replace the method's result.
                if (tmpFile != null && tmpFile.exists()) tmpFile.delete()
            } catch (_: Throwable) {

            }
        }
    }

    /**
     * Opens the APK asset assets/main.obb.png as a zip, finds the nested sos.zip inside it and
     * extracts the entries named in soFileNames into getSoDir. The decompress_apk event uses code
     * 1 or 0 for the extraction result and -1 when the nested archive is absent. A missing asset
     * is reported as obb_not_found, and any throwable is only logged. apkFile is not closed here.
     */
    fun decompressSoFromApk(
        context: Context,
        apkFile: ZipFile,
        soFileNames: List<String>,
        extra: String? = null
    ) {
        try {
            val soDir = ObbFileUtil.getSoDir(context)
            val targetDir = soDir.absolutePath
            Log.d(TAG, "apkFile:${apkFile.name} soFileNames:${soFileNames}")
            val startTime = System.currentTimeMillis()
            // Memory is measured before extraction, so the reported size shows the state before
            // any files were written.
            val dataSizeFb = SizeFormatter.format(AbiUtil.getAvailableMemory() * 1.0 / 1024 / 1024)
            val dirInputStream = apkFile.getEntry("assets/main.obb.png")
            if (dirInputStream != null) {
                Log.i(TAG, "decompressSoFileFromApk ing...")
                val zipData = apkFile.getInputStream(dirInputStream)
                if (zipData != null) {
                    val zipEntryStream = findZipEntryStream(zipData, getSosZipPath())
                    if (zipEntryStream != null) {
                        // The reported duration is in milliseconds from startTime and covers the
                        // search through the outer zip as well as the extraction.
                        extractMatchingEntries(zipEntryStream, soFileNames, targetDir)
                            .also {
                                TLog.d(
                                    TAG,
                                    "decompressSoFileFromApk result:${it}"
                                )
                                ReportUtil.reportEvent(
                                    "ei", hashMapOf(
                                        "name" to "decompress_apk",
                                        "code" to if (it) "1" else "0",
                                        "size" to dataSizeFb,
                                        "duration" to (System.currentTimeMillis() - startTime).toString(),
                                        "extra" to AbiUtil.getAbi(),
                                    )
                                )
                            }
                    } else {
                        TLog.e(TAG, "decompressSoFileFromApk get entry null")
                        ReportUtil.reportEvent(
                            "ei", hashMapOf(
                                "name" to "decompress_apk",
                                "code" to "-1",
                                "size" to dataSizeFb,
                                "duration" to (System.currentTimeMillis() - startTime).toString(),
                                "extra" to AbiUtil.getAbi(),
                            )
                        )
                    }
                    // Closing the ZipInputStream also closes the APK entry stream it wraps.
                    zipEntryStream?.close()
                }
            } else {
                Log.i(TAG, "apk contains no obb file")
                reportApkDecompressFailed("obb_not_found")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    /**
     * Extracts one library from the archive returned by getObbFilePath. ZipFile gives direct
     * access to the nested sos.zip entry, which is then read one entry at a time. An entry matches
     * when its name equals soFileName or contains "/" plus soFileName. For example,
     * "arm64/libapp.so" matches "libapp.so" and is saved as soDir/libapp.so. Reading stops at the
     * first match or at the end of the archive, and every outcome is reported.
     */
    fun decompressSoFile(context: Context, soFileName: String) {
        val obbFileStr = getObbFilePath(context)
        // getObbFilePath returns "" after an exception, and File("") does not exist, so that case
        // takes the obb_not_found branch.
        val obbFile = File(obbFileStr)
        var zipInputStream: ZipInputStream? = null
        var zipfis: InputStream? = null
        var zipFile: ZipFile? = null
        try {
            val dataSizeFb = SizeFormatter.format(AbiUtil.getAvailableMemory() * 1.0 / 1024 / 1024)
            val startTime = System.currentTimeMillis()
            val tmpSoZipName = getSosZipPath()
            if (obbFile.exists()) {
                val soDir = getSoDir(context)
                if (!soDir.exists()) {
                    soDir.mkdirs()
                }
                // The mkdirs result is ignored, and extra records whether the folder exists now.
                ReportUtil.reportEvent(
                    "ei", hashMapOf(
                        "name" to "decompress_so_file",
                        "code" to dataSizeFb,
                        "desc" to soFileName,
                        "extra" to if (soDir.exists() == true) "1" else "0",
                    )
                )
                zipFile = ZipFile(obbFile.path)
                val entry = zipFile.getEntry(tmpSoZipName)
                // When the archive lacks the nested zip, its checksum is reported as OBB_MOD. The
                // early return still runs the finally block, which closes zipFile.
                if (entry == null) {
                    val checksum = FileHashUtil.checksum(obbFile.path)
                    ReportUtil.reportEvent(
                        "ei", hashMapOf(
                            "name" to "OBB_MOD",
                            "desc" to "sos_zip_miss",
                            "third_code" to checksum.toString(),
                        )
                    )
                    return
                }
                zipfis = zipFile.getInputStream(entry)
                zipInputStream = ZipInputStream(zipfis)
                while (true) {
                    val zipEntry = zipInputStream.nextEntry
                    if (zipEntry == null) {
                        // 遍历完仍未找到目标so
                        ReportUtil.reportEvent(
                            "ei", hashMapOf(
                                "name" to "decompress_failed",
                                "code" to "0",
                                "size" to SizeFormatter.format(AbiUtil.getAvailableMemory() * 1.0 / 1024 / 1024),
                                "duration" to (System.currentTimeMillis() - startTime).toString(),
                            )
                        )
                        break
                    }
                    // Every entry, not only the target, is resolved against soDir. An entry such
                    // as "../x.so" whose canonical path falls outside soDir throws
                    // SecurityException. The catch below reports it as
                    // decompress_so_file_exception, and no later entries are read.
                    val entryName: String? = zipEntry.name
                    if (entryName != null) {
                        val newFile = File(soDir, entryName)
                        val destinationPath = newFile.canonicalPath
                        // The trailing separator stops a sibling such as "…/arm64-v8a/x" from
                        // passing a check against "…/arm64".
                        val canonicalPath =
                            soDir.canonicalPath + File.separator // 确保路径包含分隔符，防止相似前缀的攻击
                        if (!destinationPath.startsWith(
                                canonicalPath
                            )
                        ) { // 尝试访问目录外的文件
                            throw SecurityException("Illegal this: $entryName")
                        }
                    }
                    if (entryName == soFileName || entryName?.contains("/$soFileName") == true) {
                        // The file is saved under the bare soFileName, so any folder part of the
                        // entry name is dropped.
                        val result = saveStreamToFile(zipInputStream, soFileName, soDir.path)
                        ReportUtil.reportEvent(
                            "ei", hashMapOf(
                                "name" to "decompress_cost",
                                "code" to if (result) "1" else "0",
                                "size" to dataSizeFb,
                                "duration" to (System.currentTimeMillis() - startTime).toString(),
                            )
                        )
                        TLog.d(
                            TAG,
                            "decompressSoFile $soDir ${File(soDir, soFileName).exists()} result:${result}"
                        )
                        // 找到目标so后结束遍历
                        break
                    }
                }
            } else {
                // Memory is measured again here for the missing-archive report, and this value
                // shadows the one above.
                val dataSizeFb =
                    SizeFormatter.format(AbiUtil.getAvailableMemory() * 1.0 / 1024 / 1024)
                val map = mapOf("obb_path" to obbFile.path, "sos_zip_Path" to tmpSoZipName)
                Log.d(
                    TAG,
                    "decompressSoFile obbFile not exit obbFile:${obbFile} availDataSize:$dataSizeFb"
                )
                ReportUtil.reportEvent(
                    "ei", hashMapOf(
                        "name" to "obb_not_found",
                        "pkg_id" to context.packageName,
                        "size" to dataSizeFb,
                        "desc" to Gson().toJson(map).toString()
                    )
                )
            }
        } catch (t: Throwable) {
            Log.e(TAG, "decompressSoFile failed", t)
            // The code is 1 when the archive is missing at the time of the exception, 3 when it
            // exists but cannot be read, and 2 otherwise.
            val errCode = if (!obbFile.exists()) {
                1
            } else if (!obbFile.exists() || !obbFile.canRead()) {
                3
            } else
                2
            ReportUtil.reportEvent(
                "ei", hashMapOf(
                    "name" to "decompress_so_file_exception",
                    "code" to errCode.toString(),
                    "extra" to (obbFile.parent ?: ""),
                    "desc" to ReportUtil.toReportExceptionStr(t)
                )
            )
        } finally {
            try {
                zipInputStream?.close()
                zipfis?.close()
                zipFile?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Failed to close ZipInputStream", e)
            }
        }
    }

    /**
     * Resets two MMKV failure flags. Then, in both the internal and external obblib folders, it
     * deletes every entry whose name parses as a Long, except the folder named after the current
     * version code. For example, with version 105, "104" is deleted, the folder "105" is kept, a
     * plain file named "105" is deleted and "tmp" is kept.
     */
    fun cleanStaleObbData(context: Context) {
        try {
            // 清理脏数据（s缓存）
            MMKVUtil.encodeBool("obb_get_so_internal_fail", false)
            MMKVUtil.encodeBool("obb_get_so_external_fail", false)
            val versionCode = AbiUtil.getVersionCode(context)
            val obbDir = File(context.filesDir, "obblib/")
            val versionCodeStrValue = "$versionCode"
            if (obbDir.exists() && obbDir.isDirectory) {
                val files = obbDir.listFiles()
                files?.let { o ->
                    for (file in o) {
                        val fileName = file.name
                        val ignore = fileName.toLongOrNull() == null
                                || (fileName == "$versionCodeStrValue" && file.isDirectory)
                        if (!ignore) {
                            Log.e(TAG, "Deleting data: ${file.absolutePath}")
                            FileHashUtil.deleteFile(file)
                        }
                    }
                }
            } else {
                Log.e(
                    TAG, "Directory does not exist or is not a directory: $obbDir"
                )
            }
            // getExternalFilesDir can return null when external storage is unavailable, so the
            // null check comes first.
            val externalDir = context.getExternalFilesDir("obblib/")
            if (externalDir != null && externalDir.exists() && externalDir.isDirectory) {
                val files = externalDir.listFiles()
                files?.let { o ->
                    for (file in o) {
                        val fileName = file.name
                        val ignore = fileName.toLongOrNull() == null
                                || (fileName == "$versionCodeStrValue" && file.isDirectory)
                        if (!ignore) {
                            Log.e(TAG, "Deleting externalDir: ${file.absolutePath}")
                            FileHashUtil.deleteFile(file)
                        }
                    }
                }
            } else {
                Log.e(
                    TAG, "externalDir does not exist or is not a directory: $externalDir"
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Log.e(TAG, "", e)
        }
    }

    /**
     * Starts from the engine flags carried by the intent. When useExternal is true, it adds
     * --aot-shared-library-name pointing at libapp.so inside getSoDir, so the engine loads the
     * extracted library instead of the bundled one. The file's existence is not checked, and
     * calling getSoDir may create the folder.
     */
    fun buildShellArgs(context: Context, intent: Intent, useExternal: Boolean): FlutterShellArgs {
        val args = FlutterShellArgs.fromIntent(intent)
        if (useExternal) {
            val aotSharedLibraryPath = "${getSoDir(context)}/libapp.so"
            TLog.d(TAG, "final slice path:${aotSharedLibraryPath}")
            args.add("--aot-shared-library-name=${aotSharedLibraryPath}")
        }
        return args
    }


    /**
     * Looks for main.<versionCode>.<packageName>.obb in the app obb dir, then filesDir/obbstore,
     * then <external>/Android/obb/<pkg>, then <external>/obb/<pkg>, then
     * /sdcard/Android/obb/<pkg>. Each lookup runs only if the previous candidate is missing.
     * Returns the last candidate's absolute path even when it is absent, or "" after an exception.
     * If any fallback was used, getObbFileError is reported with the collected trail. For example,
     * with an empty obb dir and the file found in obbstore, the trail is "1:obb dir empty
     * 2:<grandparent of obbDir>" with code "1".
     */
    fun getObbFilePath(context: Context): String {
        var err: Throwable? = null
        var obbFile: File? = null
        try {
            val obbDir = context.obbDir
            var failMsg = ""
            var use1 = false
            if (obbDir != null && obbDir.exists()) {
                val files = obbDir.listFiles()
                // A null listFiles result, such as after an I/O error, does not count as empty
                // here.
                if (files != null && files.isEmpty()) {
                    use1 = true
                    failMsg = "1:obb dir empty"
                    Log.d(TAG, "obb dir $obbDir has no file")
                }
            } else {
                Log.e(TAG, "obb dir does not exist")
                failMsg = "1:obb dir invalid"
                use1 = true
            }
            val versionCode = AbiUtil.getVersionCode(context)
            val pkgName = context.packageName
            val obbFilePathStr = "main.$versionCode.$pkgName.obb"
            // A null obbDir makes this line throw, and the method then returns "" through the
            // catch below.
            obbFile = File(obbDir.absolutePath, obbFilePathStr)

            var use2 = false
            var use3 = false
            var use4 = false
            var use5 = false
            var use6 = false
            if (!obbFile.exists()) {
                use2 = true
                failMsg = "$failMsg 2:${obbDir.parentFile?.parent}"
                Log.e(TAG, "getObbFilePath $obbFile not exist use backup path")

                obbFile = File(context.filesDir, "obbstore/$obbFilePathStr")
            }

            if (!obbFile.exists()) {
                use3 = true
                failMsg = "$failMsg 3:obbstore"
                Log.e(TAG, "getObbFilePath $obbFile not exist")
                val externalFilesPath = "${Environment.getExternalStorageDirectory().absolutePath}/Android/obb/${context.packageName}"
                obbFile = File(externalFilesPath, obbFilePathStr)
                Log.e(TAG, "externalFilesPath1 $obbFile")
            }

            if (!obbFile.exists()) {
                use4 = true
                failMsg = "$failMsg 4:external/Android/obb"
                Log.e(TAG, "getObbFilePath $obbFile not exist")
                val externalFilesPath = "${Environment.getExternalStorageDirectory().absolutePath}/obb/${context.packageName}"
                obbFile = File(externalFilesPath, obbFilePathStr)
                Log.e(TAG, "externalFilesPath2 $obbFile")
            }
            // This step only adds a marker to the trail and leaves the candidate unchanged.
            if (!obbFile.exists()) {
                use5 = true
                failMsg = "$failMsg 5:external/obb"
            }
            if (!obbFile.exists()) {
                use6 = true
                failMsg = "$failMsg 6:game_obb"
                Log.e(TAG, "getObbFilePath $obbFile not exist")
                val payFilePath = "/sdcard/Android/obb/${context.packageName}"
                obbFile = File(payFilePath, obbFilePathStr)
            }
            if (!obbFile.exists()) {
                failMsg = "$failMsg 7:/sdcard"
            }
            val isErr = use1 || use2 || use3 || use4 || use5 || use6
            if (isErr) {
                Log.d(TAG, "getFailMsg: $failMsg")
                reportObbError(
                    failMsg,
                    if (obbFile.exists()) "1" else "-1",
                    Environment.getExternalStorageDirectory().absolutePath
                )
            }
            return obbFile.absolutePath
        } catch (t: Throwable) {
            err = t
        } finally {
            // This finally also runs on the successful return above, so a found path is logged
            // once here.
            if (err == null) Log.i(TAG, "getObbFilePath finally $obbFile")
        }
        // Reached only after the catch has stored err, so the error is logged before "" is
        // returned.
        try {
            Log.e(TAG, "getObbFilePath", err)
        } finally {
            Log.i(TAG, "getObbFilePath finally $obbFile")
        }
        return ""
    }

    /**
     * Builds filesDir/obblib/<versionCode>/<abi>. The numeric version folder is what lets
     * cleanStaleObbData remove other versions. If ensureDirExists returns false or throws, a fixed
     * /data/data path with the same suffix is returned instead, and its folder is not created.
     */
    fun getSoDir(context: Context): File {
        val abiTag = AbiUtil.getAbi()
        val soDirPath = "obblib/${AbiUtil.getVersionCode(context)}/$abiTag"
        var soDir: File? = null
        var desc: String? = ""
        try {
            soDir = File(context.filesDir, soDirPath)
            if (ensureDirExists(soDir)) {
                return soDir
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            desc = t.message
            Log.e(TAG, "", t)
            ReportUtil.reportEvent(
                "ei", hashMapOf(
                    "name" to "get_so_dir_ex",
                    "extra" to t.message.toString(),
                    "desc" to ReportUtil.toReportExceptionStr(t)
                )
            )
        } finally {
            try {
                // The finally runs even after the return above, so when the report_so_dir config
                // flag is on, every call reports whether the folder exists and is writable.
                if (PBConfigMgr.instance().optBool("report_so_dir", false)) {
                    // code 地址是否可读写
                    // from 地址
                    val code = soDir != null && soDir.exists() && soDir.canWrite()
                    ReportUtil.reportEvent(
                        "ei", hashMapOf(
                            "name" to "get_so_dir",
                            "code" to if (code) "1" else "-1",
                            "from" to "${soDir?.absolutePath}",
                            "desc" to desc.toString(),
                        )
                    )
                }
            } catch (inner: Throwable) {
                inner.printStackTrace()
            }
        }
        // 内部目录不可用时使用固定路径兜底
        return File("/data/data/${context.packageName}/files/$soDirPath")
    }


}
