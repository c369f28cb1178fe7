/*
 * Owns the single Lua runtime used by the widget scripts and decides whether scripts come from a
 * downloaded directory or from the APK assets. init must run first. It compares the downloaded
 * version with the bundled one, registers the bridge, context and packageName globals, and
 * installs custom searchers so require follows the same source choice. loadChunk and loadModule
 * then compile scripts into the shared globals, trying the downloaded file before the asset.
 * loadModule runs each script once and caches its result by normalized path, and
 * reloadScriptSource repeats the source decision and searcher setup and empties that cache.
 */
package com.alletia.cyriren.appwidget.dynamic

import android.content.Context
import android.os.SystemClock
import metrics.LoadMetrics
import com.alletia.common.log.TLog
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.CoerceJavaToLua
import org.luaj.vm2.lib.jse.JsePlatform

object LuaScriptManager {
    /**
     * Shared by every chunk compiled here and by CommonBridget.setCurrentIntent, so a global set
     * by one script is visible to all the others.
     */
    val globals = JsePlatform.standardGlobals()
    /**
     * Keyed by toScriptPath output, so "model/data" and "model/data.lua" share one entry.
     */
    private val moduleCache = ConcurrentHashMap<String, LuaValue>()
    /**
     * Non-null only while useDownloaded is true; set by init and reloadScriptSource.
     */
    private var scriptDir: File? = null
    private var useDownloaded = false
    private var binaryMode = false

    /**
     * A missing or malformed version.json yields a default-constructed LuaVersionInfo instead of
     * throwing.
     */
    private fun readAssetVersion(context: Context): LuaScriptDownloader.LuaVersionInfo {
        return try {
            val json = context.assets.open("lua/version.json")
                .bufferedReader().use { it.readText() }
            LuaScriptDownloader.LuaVersionInfo.parseFromJson(json)
        } catch (e: Exception) {
            TLog.w("LuaScriptManager", "Failed to read assets version: ${e.message}")
            LuaScriptDownloader.LuaVersionInfo()
        }
    }

    private fun isDownloadedNewer(context: Context): Boolean {
        val downloaded = LuaScriptDownloader.getLocalVersion(context)

        // A versionCode of 0 means nothing was downloaded, so the asset version is not even read.
        if ( 0 == downloaded.versionCode ) {
            TLog.d("LuaScriptManager", "No downloaded scripts found, using assets")
            return false
        }

        val asset = readAssetVersion(context)
        // Strictly greater wins: downloaded 12 against assets 12 keeps the assets.
        val newer = downloaded.versionCode > asset.versionCode
        TLog.i("LuaScriptManager", "Version comparison: downloaded=${downloaded.versionCode}, assets=${asset.versionCode}, useDownloaded=$newer")
        return newer
    }

    fun init(context: Context) {
        val startMs = SystemClock.elapsedRealtime()
        binaryMode = WidgetPatchConfig.binaryMode()
        useDownloaded = isDownloadedNewer(context)
        // loadChunk joins this root with the LAU_PATH-prefixed path produced by toScriptPath.
        scriptDir = if (useDownloaded) LuaScriptDownloader.getLuaScriptDir(context).parentFile else null

        TLog.i("LuaScriptManager", "Script source: ${if (useDownloaded) "downloaded(sdcard)" else "assets"}, path:${scriptDir?.path} binaryMode:$binaryMode")

        // 注册 Java 对象到 Lua 环境
        val bridget = CommonBridget(context)
        globals.set("bridge", CoerceJavaToLua.coerce(bridget))
        globals.set("context", CoerceJavaToLua.coerce(context))
        globals.set("packageName", context.packageName)

        val pkg = globals.get("package")
        // Without the package library, require cannot be redirected, so init fails hard.
        if (pkg.isnil()) {
            throw IllegalStateException("Lua package library not loaded")
        }

        // 获取已有的 searchers/loaders 表
        var searchers = pkg.get("searchers")
        // Lua 5.2 names this table searchers and 5.1 names it loaders, so both are checked.
        if (searchers.isnil()) {
            searchers = pkg.get("loaders")
        }

        if (!searchers.isnil()) {
            // 已有 searchers 表，插入我们的 searcher
            // 如果使用下载的脚本，插入 SD card searcher 在位置 2（位置 1 是 preload）
            // 如果使用 assets，也插入自定义 searcher 在位置 2
            if (useDownloaded) {
                // LuaTable.set overwrites the slot instead of shifting entries, so slots 2 and 3
                // replace whatever searchers sat there while slot 1 stays first. A module missing
                // on disk is then looked for in the assets.
                searchers.set(2, SdCardSearcher(scriptDir!!, globals, binaryMode))
                // Fallback 到 assets 在最后
                searchers.set(3, AssetSearcher(context, globals, binaryMode))
            } else {
                // Assets-only: 插入 AssetSearcher 在位置 2
                searchers.set(2, AssetSearcher(context, globals, binaryMode))
            }
        } else {
            // 没有 searchers 表（不应该发生），创建一个新表
            val table = LuaValue.tableOf()
            if (useDownloaded) {
                table.set(1, SdCardSearcher(scriptDir!!, globals, binaryMode))
                table.set(2, AssetSearcher(context, globals, binaryMode))
            } else {
                table.set(1, AssetSearcher(context, globals, binaryMode))
            }
            pkg.set("searchers", table)
        }

        TLog.d("LuaScriptManager", "Lua environment initialized")
        val durationMs = SystemClock.elapsedRealtime() - startMs
        LoadMetrics.reportInit(durationMs, useDownloaded, binaryMode)
    }

    fun loadFromSdCard(context: Context, fileName: String): LuaValue {
        return try {
            // Runs the file in a fresh standard Globals that lacks bridge, context and the custom
            // searchers. It returns the script's first return value, or NIL if the file is absent
            // or fails.
            val file = File(context.getExternalFilesDir("lua"), fileName)
            if (!file.exists()) return LuaValue.NIL

            // 从沙盒目录读取
            val globals = JsePlatform.standardGlobals()

            globals.loadfile(file.absolutePath).call()
        } catch (e: Exception) {
            TLog.e("LuaError", "Script execution failed: ${e.message}")
            LuaValue.NIL
        }
    }

    /**
     * 归一化脚本路径：去掉 .lua/.luac 后缀，根据二进制模式重新拼接
     */
    private fun toScriptPath(name: String): String {
        val base = when {
            // With binaryMode on, "index1.lua", "index1.luac" and "index1" all become
            // LAU_PATH/index1.luac.
            name.endsWith(".luac") -> name.removeSuffix(".luac")
            name.endsWith(".lua") -> name.removeSuffix(".lua")
            else -> name
        }
        val ext = if (!binaryMode) ".lua" else ".luac"
        return "${WidgetPatchConfig.LAU_PATH}/$base$ext"
    }

    /**
     * 加载 chunk，优先从下载的 SD 卡脚本加载，失败时 fallback 到 assets
     * @param context Android 上下文
     * @param assetName 脚本名（如 "index1.lua" 或 "index1"）
     * @return 可执行的 LuaValue 函数，或 NIL（加载失败）
     */
    fun loadChunk(context: Context, assetName: String): LuaValue {
        // The same normalized path serves as the downloaded file's relative path and as the asset
        // path.
        val scriptPath = toScriptPath(assetName)

        // 优先从下载的 SD 卡加载
        if (useDownloaded && scriptDir != null) {
            val file = File(scriptDir, scriptPath)
            if (file.exists()) {
                return try {
                    val inputStream = FileInputStream(file)
                    // Mode "bt" accepts both binary and text chunks, and the "@" prefix makes
                    // error messages show the path as a file name. Loading only compiles; the
                    // caller must call the result.
                    val chunk = globals.load(inputStream, "@$scriptPath", "bt", globals)
                    TLog.d("LuaScriptManager", "Loaded chunk from downloaded: $scriptPath")
                    chunk
                } catch (e: Exception) {
                    TLog.w("LuaScriptManager", "Failed to load from downloaded: $scriptPath, fallback to assets: ${e.message}")
                    // A compile error in the downloaded copy falls back to the bundled asset.
                    loadAssetChunk(context, scriptPath)
                }
            } else {
                TLog.d("LuaScriptManager", "Downloaded file not found: $scriptPath, fallback to assets")
            }
        }

        // Fallback 到 assets
        return loadAssetChunk(context, scriptPath)
    }

    /**
     * 从 assets 加载 chunk
     */
    private fun loadAssetChunk(context: Context, scriptPath: String): LuaValue {
        return try {
            val inputStream = context.assets.open(scriptPath)
            // A missing asset and a compile error both end as NIL.
            val chunk = globals.load(inputStream, "@$scriptPath", "bt", globals)
            TLog.d("LuaScriptManager", "Loaded chunk from assets: $scriptPath")
            chunk
        } catch (e: Exception) {
            TLog.e("LuaScriptManager", "Error loading chunk from assets: $scriptPath, error: ${e.message}")
            LuaValue.NIL
        }
    }

    /**
     * 加载 Lua 模块（类似 require 调用，模块只执行一次）
     * 模块返回值会被缓存，后续调用直接返回缓存结果
     * @param context Android 上下文
     * @param assetName 脚本名（如 "model/data"）
     * @return 模块返回值，或 null（模块返回 nil 或加载失败）
     */
    fun loadModule(context: Context, assetName: String): LuaValue? {
        val scriptPath = toScriptPath(assetName)

        // 检查缓存
        moduleCache[scriptPath]?.let { return it }

        // 未缓存：加载并执行 chunk
        val chunk = loadChunk(context, assetName)
        if (chunk.isnil()) {
            TLog.w("LuaScriptManager", "loadModule: chunk is null for $scriptPath")
            return null
        }

        // 执行 chunk 获取模块返回值
        val result = chunk.call()
        if (result == null || result.isnil()) {
            TLog.w("LuaScriptManager", "loadModule: module is nil for $scriptPath")
            return null
        }

        // 缓存结果
        moduleCache[scriptPath] = result
        TLog.d("LuaScriptManager", "Module cached: $scriptPath")
        return result
    }

    /**
     * 清除模块缓存（热重载脚本时调用）
     */
    fun clearModuleCache() {
        // The size is read before clearing so the log reports how many entries were removed.
        val cleared = moduleCache.size
        moduleCache.clear()
        TLog.d("LuaScriptManager", "Module cache cleared, removed $cleared entries")
    }

    /**
     * 检查模块是否已缓存
     */
    internal fun isModuleCached(assetName: String): Boolean {
        return moduleCache.containsKey(toScriptPath(assetName))
    }

    /** 归一化路径和当前加载来源 */
    internal fun resolveAssetPathForMetrics(assetName: String): String = toScriptPath(assetName)
    internal fun currentLoadSource(): String = if (useDownloaded) "sdcard" else "assets"

    /**
     * 重新检测脚本来源并清除模块缓存
     */
    fun reloadScriptSource(context: Context): Unit = synchronized(globals) {
        // Runs under the globals lock. binaryMode is not re-read, so it keeps the value from init.
        // Searcher slots are overwritten as in init, and a slot left from an earlier state is not
        // removed.
        useDownloaded = isDownloadedNewer(context)
        scriptDir = if (useDownloaded) LuaScriptDownloader.getLuaScriptDir(context).parentFile else null
        val pkg = globals.get("package")
        var searchers = pkg.get("searchers")
        if (searchers.isnil()) {
            searchers = pkg.get("loaders")
        }
        if (!searchers.isnil()) {
            if (useDownloaded) {
                searchers.set(2, SdCardSearcher(scriptDir!!, globals, binaryMode))
                searchers.set(3, AssetSearcher(context, globals, binaryMode))
            } else {
                searchers.set(2, AssetSearcher(context, globals, binaryMode))
            }
        }
        clearModuleCache()
        TLog.i("LuaScriptManager", "Script source reloaded: ${if (useDownloaded) "downloaded(sdcard)" else "assets"}, path:${scriptDir?.path}")
    }
}
