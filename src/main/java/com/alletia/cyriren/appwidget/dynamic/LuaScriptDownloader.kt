/*
 * Keeps a local set of widget Lua scripts in sync with a zip package described by the server.
 * checkAndUpdate is the throttled entry point: it records the check time, then launches
 * downloadAndExtract on an IO coroutine. That call asks the server whether an update applies,
 * downloads and MD5-checks the zip, unpacks it into a cache temp directory, reads its version.json
 * and replaces the external-files script directory wholesale. The new version, carrying the
 * server's md5, is written to version.json and held in cachedVersion, which getLocalVersion serves
 * until clearLocalScripts resets it. On success a hot reload may reload script sources and refresh
 * all widgets.
 */
package com.alletia.cyriren.appwidget.dynamic

import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.annotation.Keep

import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.util.WidgetReqHelper
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.Calendar
import java.util.zip.ZipInputStream

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object LuaScriptDownloader {

    private const val TAG = "LuaScriptDownloader"
    private const val TEMP_DIR_NAME = "lua_temp"
    private const val ZIP_FILE_NAME = "lua_scripts.zip"
    private const val SCRIPT_DIR_NAME = "lua"
    private const val VERSION_FILE_NAME = "version.json"

    /**
     * Version stamp of a script package; versionCode 0 with an empty md5 stands for no installed
     * package or an unreadable version file.
     */
    data class LuaVersionInfo(
        val versionCode: Int = 0,
        val md5: String = ""
    ) {
        companion object LuaVersionInfoCodec {
            /**
             * Malformed JSON yields the default instance instead of throwing, and each missing key
             * falls back on its own to 0 or the empty string.
             */
            fun parseFromJson(json: String): LuaVersionInfo {
                return try {
                    val jsonObj = org.json.JSONObject(json)
                    LuaVersionInfo(
                        versionCode = jsonObj.optInt("versionCode", 0),
                        md5 = jsonObj.optString("md5", "")
                    )
                } catch (e: Exception) {
                    LuaVersionInfo()
                }
            }

            fun toJson(info: LuaVersionInfo): String {
                return org.json.JSONObject().apply {
                    put("versionCode", info.versionCode)
                    put("md5", info.md5)
                }.toString()
            }
        }
    }

    /**
     * Outcome of downloadAndExtract; NoUpdate covers every case where the server or local state
     * says nothing should be installed, while Error carries the caught exception when there was
     * one.
     */
    @Keep
    sealed class DownloadResult {
        data class Success(val version: LuaVersionInfo) : DownloadResult()
        object NoUpdate : DownloadResult()
        data class Error(val message: String, val exception: Exception? = null) : DownloadResult()
    }

    /**
     * Installed version, filled lazily by getLocalVersion, replaced after a successful install and
     * cleared by clearLocalScripts; while set, the disk is not read again.
     */
    private var cachedVersion: LuaVersionInfo? = null

    /**
     * Creating the directory here means callers receive a path that exists unless mkdirs fails.
     */
    fun getLuaScriptDir(context: Context): File {
        val dir = File(context.getExternalFilesDir("widget_lua"), SCRIPT_DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    private fun getTempDir(context: Context): File {
        return File(context.cacheDir, TEMP_DIR_NAME)
    }

    private fun getVersionFile(scriptDir: File): File {
        return File(scriptDir, VERSION_FILE_NAME)
    }

    /**
     * Caches whatever the first read yields, including the default for a missing or unreadable
     * file, so later changes to version.json on disk go unseen until the cache is cleared.
     */
    fun getLocalVersion(context: Context): LuaVersionInfo {
        if (cachedVersion != null) {
            return cachedVersion!!
        }
        val versionFile = getVersionFile(getLuaScriptDir(context))
        if (!versionFile.exists()) {
            cachedVersion = LuaVersionInfo()
            return cachedVersion!!
        }
        return try {
            val content = versionFile.readText()
            val version = LuaVersionInfo.LuaVersionInfoCodec.parseFromJson(content)
            cachedVersion = version
            version
        } catch (e: Exception) {
            TLog.e(TAG, "Failed to read local version: ${e.message}")
            val defaultVersion = LuaVersionInfo()
            cachedVersion = defaultVersion
            defaultVersion
        }
    }

    /**
     * Removes the whole script directory including version.json and drops the cache, so the next
     * getLocalVersion reports versionCode 0 and the next server request starts from zero.
     */
    fun clearLocalScripts(context: Context) {
        try {
            val scriptDir = getLuaScriptDir(context)
            scriptDir.deleteRecursively()
            cachedVersion = null
            TLog.i(TAG, "Local scripts cleared")
        } catch (e: Exception) {
            TLog.e(TAG, "Failed to clear local scripts: ${e.message}")
        }
    }

    /**
     * Runs entirely on the IO dispatcher. Every early return yields NoUpdate or Error, and the
     * finally block removes the zip and temp directory on every path, so files from a failed run
     * do not carry into the next one.
     */
    suspend fun downloadAndExtract(context: Context): DownloadResult = withContext(Dispatchers.IO) {
        val zipFile = File(context.cacheDir, ZIP_FILE_NAME)
        val tempDir = getTempDir(context)

        try {
            val currentVersion = getLocalVersion(context)

            val updateInfo = fetchWidgetUpdateInfo(currentVersion)
            if (updateInfo == null) {
                return@withContext DownloadResult.Error("Failed to fetch update info from server")
            }

            // A rollback flag or a blank URL stops here before the update flag is consulted, so
            // rollback wins even when shouldUpdateFlag is also set.
            if (updateInfo.shouldRollbackFlag || updateInfo.fileUrl.isEmpty()) {
                TLog.i(TAG, "No update needed (rollback or empty url)")
                return@withContext DownloadResult.NoUpdate
            }

            if (!updateInfo.shouldUpdateFlag) {
                TLog.i(TAG, "No update flag set by server")
                return@withContext DownloadResult.NoUpdate
            }

            val downloadUrl = updateInfo.fileUrl
            val remoteMd5 = updateInfo.md5

            // The stored md5 is the server's string exactly as received earlier, so this exact
            // comparison matches a package already installed; an empty remote md5 never
            // short-circuits and always leads to a download.
            if (remoteMd5.isNotEmpty() && remoteMd5 == currentVersion.md5) {
                TLog.i(TAG, "Lua script already up-to-date (md5 match: $remoteMd5), skip download")
                return@withContext DownloadResult.NoUpdate
            }

            Log.i(TAG, "Downloading lua scripts from: $downloadUrl")

            downloadToFile(downloadUrl, zipFile)

            // fileMd5 produces lowercase hex, hence the case-insensitive compare; the integrity
            // check is skipped when the server sends no md5.
            if (remoteMd5.isNotEmpty()) {
                val localMd5 = fileMd5(zipFile)
                if (!localMd5.equals(remoteMd5, ignoreCase = true)) {
                    TLog.e(TAG, "MD5 mismatch for downloaded package, expected=$remoteMd5, actual=$localMd5")
                    return@withContext DownloadResult.Error("MD5 mismatch for downloaded package")
                }
            }

            // Clearing the temp directory first keeps files from an earlier extraction out of this
            // package.
            tempDir.deleteRecursively()
            extractZip(zipFile, tempDir)

            zipFile.delete()

            // version.json is expected at the top level of the archive, since readVersionInfo
            // looks directly in tempDir.
            val newVersion = readVersionInfo(tempDir)
            if (newVersion == null) {
                tempDir.deleteRecursively()
                return@withContext DownloadResult.Error("version.json not found in zip package")
            }

            // The version comparison applies only when compare_lua_version is on; with it off, an
            // older or equal versionCode still replaces the installed scripts. Example: local 5
            // and package 5 give NoUpdate with the flag on, but an install with it off.
            val localVersion = getLocalVersion(context)
            if (newVersion.versionCode <= localVersion.versionCode &&
                WidgetConfigMgr.optBool("compare_lua_version", false)
            ) {
                TLog.i(TAG, "No update needed, local=${localVersion.versionCode}, remote=${newVersion.versionCode}")
                tempDir.deleteRecursively()
                return@withContext DownloadResult.NoUpdate
            }

            // The old scripts are deleted before copying, so an exception during the copy leaves
            // the directory partly filled; the packaged version.json is copied along and then
            // overwritten below.
            val targetDir = getLuaScriptDir(context)
            targetDir.deleteRecursively()
            targetDir.mkdirs()
            tempDir.listFiles()?.forEach { file ->
                file.copyRecursively(File(targetDir, file.name), true)
            }

            // The package's own md5 field is replaced with the server's value so that the md5
            // short-circuit above recognises this package on the next check.
            val finalVersion = newVersion.copy(md5 = remoteMd5)
            cachedVersion = finalVersion

            getVersionFile(targetDir).writeText(LuaVersionInfo.LuaVersionInfoCodec.toJson(finalVersion))

            TLog.i(TAG, "Lua scripts updated successfully, version: ${finalVersion.versionCode}, md5: ${finalVersion.md5}")
            DownloadResult.Success(finalVersion)
        } catch (e: Exception) {
            TLog.e(TAG, "Download and extract failed: ${e.message}")
            DownloadResult.Error("Download and extract failed: ${e.message}", e)
        } finally {
            zipFile.delete()
            tempDir.deleteRecursively()
        }
    }

    /**
     * Bridges the callback-based network call to a suspend function. A nonzero code, a thrown
     * error or a null payload all become null, which the caller reports as an Error; the isActive
     * checks avoid resuming a continuation that is cancelled or already resumed.
     */
    private suspend fun fetchWidgetUpdateInfo(currentVersion: LuaVersionInfo): WidgetUpdateInfo? =
        suspendCancellableCoroutine { cont ->
            try {
                val body = mapOf(
                    "versionCode" to currentVersion.versionCode
                )
                CoreNet.getInstance().postApiDefault(
                    "config/widget_version_update",
                    body,
                    object : INetCallback<WidgetUpdateInfo?> {
                        override fun onResult(code: Int, msg: String, data: WidgetUpdateInfo?) {
                            TLog.d(TAG, "WIDGET_UPDATE response: code=$code, msg=$msg, data=$data")
                            if (cont.isActive) {
                                cont.resume(if (code != 0) null else data)
                            }
                        }
                    }
                )
            } catch (e: Throwable) {
                e.printStackTrace()
                TLog.e(TAG, "fetchWidgetUpdateInfo error: ${e.message}")
                if (cont.isActive) cont.resume(null)
            }
        }

    /**
     * Streams the body straight into dest, overwriting it; connect and read each time out after 30
     * seconds, and any IO failure propagates to the catch in downloadAndExtract.
     */
    private fun downloadToFile(url: String, dest: File) {
        val conn = URL(url).openConnection()
        conn.connectTimeout = 30000
        conn.readTimeout = 30000
        conn.getInputStream().use { input ->
            FileOutputStream(dest).use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Reads in 8 KB chunks so large archives are never held whole in memory; each digest byte is
     * formatted as two lowercase hex digits, giving a 32-character string.
     */
    private fun fileMd5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Entries are written in stream order; a file entry creates its own parent directories, so
     * archives that omit directory entries still extract.
     */
    private fun extractZip(zipFile: File, destDir: File) {
        if (!destDir.exists()) {
            destDir.mkdirs()
        }

        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val entryFile = File(destDir, entry.name)
                // Entries resolving outside the destination directory are ignored
                if (!entryFile.canonicalPath.startsWith(destDir.canonicalPath)) {
                    TLog.w(TAG, "Skipped suspicious path: ${entry.name}")
                    entry = zis.nextEntry
                    continue
                }
                if (entry.isDirectory) {
                    entryFile.mkdirs()
                } else {
                    entryFile.parentFile?.mkdirs()
                    FileOutputStream(entryFile).use { fos ->
                        zis.copyTo(fos)
                    }
                }
                entry = zis.nextEntry
            }
        }
    }

    /**
     * Returns null only when the file is absent or reading it fails; malformed content still
     * yields the default version because parseFromJson handles its own errors.
     */
    private fun readVersionInfo(scriptDir: File): LuaVersionInfo? {
        val versionFile = getVersionFile(scriptDir)
        if (!versionFile.exists()) {
            TLog.w(TAG, "version.json not found in: ${scriptDir.absolutePath}")
            return null
        }
        return try {
            val json = versionFile.readText()
            LuaVersionInfo.LuaVersionInfoCodec.parseFromJson(json)
        } catch (e: Exception) {
            TLog.e(TAG, "Failed to parse version.json: ${e.message}")
            null
        }
    }

    /**
     * Gates run in order: interval, disable switch, quiet hours. The timestamp is saved before the
     * download starts, so a failed download is not retried until the interval passes again.
     * Example: with the default 6-hour interval, a check at 10:00 blocks further checks until
     * 16:00.
     */
    fun checkAndUpdate(context: Context) {
        try {
            val now = System.currentTimeMillis()
            val lastCheckTime = MMKVUtil.decodeLong("lua_script_last_check_time", 0L)
            val interval = WidgetConfigMgr.optLong("lua_check_interval_ms", 6 * 60 * 60 * 1000L)
            if (now - lastCheckTime < interval) {
                TLog.d(TAG, "Lua script check skipped: interval not reached")
                return
            }
            if (WidgetConfigMgr.optBool("disable_lua_update", false)) {
                return
            }

            // HOUR_OF_DAY 0 through 6 skips checks from midnight until 07:00 local time; this skip
            // does not record the timestamp, so the first call after 07:00 goes ahead.
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            if (hour in 0..6) {
                TLog.d(TAG, "Lua script check skipped: quiet hours (0-7)")
                return
            }

            MMKVUtil.encodeLong("lua_script_last_check_time", now)

            // A new scope with no parent job, so the caller returns at once and the caller's
            // lifecycle does not cancel the download.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val result = downloadAndExtract(context)
                    TLog.i(TAG, "Lua script update result: $result")

                    if (result is DownloadResult.Success) {
                        applyHotReload(context)
                    }
                } catch (t: Throwable) {
                    TLog.e(TAG, "Lua script update error: ${t.message}")
                }
            }
        } catch (t: Throwable) {
            TLog.e(TAG, "Lua script check error: ${t.message}")
        }
    }

    /**
     * Hot reload needs both the lua_hot_reload switch and at least one Lua-backed feature in
     * WidgetPatchConfig; otherwise the new scripts stay on disk until something else loads them.
     */
    private fun applyHotReload(context: Context) {
        val needHotReload = WidgetConfigMgr.optBool("lua_hot_reload", false)
        if (!needHotReload) {
            TLog.d(TAG, "Lua hot reload disabled, skip")
            return
        }

        val hasLuaFeatureEnabled = WidgetPatchConfig.enableBaseListLua()
            || WidgetPatchConfig.enableBaseAppWidgetLua()
            || WidgetPatchConfig.enableLargeFriendLua()
            || WidgetPatchConfig.enableBattleLua()
            || WidgetPatchConfig.enableBattleListLua()
            || WidgetPatchConfig.enableUserActionLua()

        if (!hasLuaFeatureEnabled) {
            TLog.d(TAG, "No Lua feature enabled, skip hot reload")
            return
        }

        TLog.i(TAG, "Lua hot reload: invalidating cache and refreshing widgets")
        // Scripts are reloaded before the widget refresh so that the refresh runs against the new
        // sources.
        LuaScriptManager.reloadScriptSource(context)

        WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(context, "lua_hot_reload", Bundle())
    }
}
