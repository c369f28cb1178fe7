/*
 * Builds an inventory of native `.so` libraries reachable by this app and can load each one,
 * sorting the outcome into five kinds so that 16 KB page-alignment failures stand out. The sources
 * are the native library directory, the `ObbFileUtil` download directory and its legacy folder,
 * several private directories, and `lib/` entries inside the base and split APKs. A button press
 * runs `startScan` on the main thread, which hands collection, listing and optional loading to
 * `BackgroundExecutor`. Every log line produced there goes back through `mainHandler`, and
 * `finishScan` is always posted last to re-enable the buttons. The `candidates` map, the two log
 * buffers and the `running` flag are shared between these steps, and the plain-text buffer is what
 * copy and share export.
 */
package com.alletia.cyriren.appwidget.test

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.utils.AbiUtil
import com.alletia.cyriren.utils.BackgroundExecutor
import com.alletia.cyriren.utils.ObbFileUtil
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile

/**
 * So 16KB 对齐测试。
 *
 * 设计要点：
 *  1. 进入页面先打印环境信息；点击按钮后执行全量扫描 + 逐个 System.load，按结果5级分类；
 *  2. 扫描范围覆盖内置/动态下载/原生三类 so：
 *      - 内置 so：APK !/lib/<abi>/xxx.so（sourceDir 作为 ZIP 扫描）
 *      - 动态下载 so：ObbFileUtil.getSoDir / filesDir/obblib 等下载落盘目录
 *      - 原生 so（其它来源）：nativeLibraryDir、filesDir、getDir("libs")、getDir("plugins")、externalCacheDir、splitSourceDirs
 *  3. APK 内的 so 不能直接 System.load，需要先解压到 cacheDir 再 load；
 *  4. 错误串（小写化后）包含 "16-kb" / "16kb" / "16 kb" / "p_align" / "page size" / "not aligned" 视为 16K 未对齐，其余错误单独归类；
 *  5. 一键复制/分享主结果区全文。
 *
 * 启动模式：Activity（不是悬浮窗），结果直接在页面内滚动展示。
 */
class SoAlignmentTestActivity : Activity() {

    /**
     * Five outcomes of one load attempt. `showFinalSummary` counts ALREADY_LOADED together with OK
     * as a success.
     */
    private enum class ResultKind { OK, ALREADY_LOADED, NOT_EXIST, FAIL_ALIGN, FAIL_OTHER }

    /**
     * `path` holds the candidate key, not the file actually loaded: for an APK entry it is
     * "apk!/entry", and the extracted copy's path appears only in `message`.
     */
    private data class LoadResult(
        val path: String,
        val source: String,
        val kind: ResultKind,
        val message: String,
    ) {
        /**
         * Each tag is padded to eight characters so the index column lines up. For example,
         * FAIL_OTHER, idx 3, source "nativeLibraryDir" gives "[FAIL]   #3 (nativeLibraryDir)
         * /x/libfoo.so", and a non-empty message follows on an indented "->" line.
         */
        fun formatLine(idx: Int, displayPath: String): String {
            val tag = when (kind) {
                ResultKind.OK -> "[OK]    "
                ResultKind.ALREADY_LOADED -> "[LOADED]"
                ResultKind.NOT_EXIST -> "[MISS]  "
                ResultKind.FAIL_ALIGN -> "[ALIGN!]"
                ResultKind.FAIL_OTHER -> "[FAIL]  "
            }
            return "$tag #$idx ($source) $displayPath" +
                if (message.isNotEmpty()) "\n         -> $message" else ""
        }
    }

    private lateinit var tvSummary: TextView
    private lateinit var tvResult: TextView
    private lateinit var scroll: ScrollView
    private lateinit var progress: ProgressBar
    private lateinit var btnStart: Button
    private lateinit var btnListOnly: Button

    /**
     * Checked and set in `startScan` and cleared in `finishScan`, so a second button press cannot
     * start an overlapping scan.
     */
    @Volatile
    private var running = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * `logBuilder` and `coloredLog` are always appended together in `appendLog`. `logBuilder` is
     * the uncoloured copy used for clipboard and share, and `coloredLog` adds the red spans for
     * the screen.
     */
    private val logBuilder = StringBuilder()
    private val coloredLog = SpannableStringBuilder()

    // 收集到的待加载 so：key 是最终 load 用的标识（绝对路径 或 "apkPath!/lib/abi/xxx.so"），value 是来源标签
    private val candidates = linkedMapOf<String, String>()

    // 当前轮加载里「未对齐」的结果集合（仅在 startScan 一轮内累积，扫描入口清空）
    // 用于显示「哪些 so 还没按 16KB 对齐」的清单。
    private val failedResults = mutableListOf<LoadResult>()

    // ---------------------------------------------------------------- 入口

    override fun onCreate(savedInstanceState: Bundle?) {
        // Every view lookup uses `!!`, so the layout must define all these ids or `onCreate`
        // throws.
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.soAlignmentTest)
        tvSummary = findViewById(IdRes.tvSummary)!!
        tvResult = findViewById(IdRes.tvResult)!!
        scroll = findViewById(IdRes.scroll)!!
        progress = findViewById(IdRes.progress)!!
        btnStart = findViewById(IdRes.btnStart)!!
        btnListOnly = findViewById(IdRes.btnListOnly)!!

        // Both scan buttons share one code path. List-only mode differs only in skipping
        // `loadAll`.
        btnStart.setOnClickListener { startScan(doLoad = true) }
        btnListOnly.setOnClickListener { startScan(doLoad = false) }
        findViewById<Button>(IdRes.btnCopy)!!.setOnClickListener { copyResults() }
        findViewById<Button>(IdRes.btnShare)!!.setOnClickListener { shareResults() }

        // 顶部先打印环境信息
        appendLog(buildEnvInfo())
    }

    // ---------------------------------------------------------------- 公共流程

    /** doLoad = false 时仅扫描并列出 so 清单，不调用 System.load。 */
    private fun startScan(doLoad: Boolean) {
        // Re-entry guard. A press during a running scan only shows a toast and changes no state.
        if (running) {
            Toast.makeText(this, "正在执行中…", Toast.LENGTH_SHORT).show()
            return
        }
        running = true
        btnStart.isEnabled = false
        btnListOnly.isEnabled = false
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        // Clears both log buffers and the alignment-failure list, then reprints the environment
        // block, so each exported result starts with device information.
        logBuilder.setLength(0)
        coloredLog.clear()
        failedResults.clear()
        appendLog(buildEnvInfo())

        // Collection and loading run off the main thread because they walk directories, read APK
        // zips and call `System.load`. The `finally` posts `finishScan` even after a fatal
        // exception, so the buttons never stay disabled.
        BackgroundExecutor.execute {
            try {
                collectSoCandidates()
                printSoList()
                if (doLoad) {
                    loadAll()
                } else {
                    postLog("\n[仅列出] 未执行加载，请人工核对上面的 so 清单是否齐。")
                    // Posted after `printSoList`'s own summary post, so in list-only mode this
                    // text replaces "列出完成：总 N 个 so".
                    mainHandler.post { showListDone() }
                }
            } catch (t: Throwable) {
                Log.e(TAG, "scan failed", t)
                // Any Throwable from collection or printing ends the run with a single FATAL line.
                // Load failures for individual libraries are caught lower down and never reach
                // here.
                postLog("[FATAL] ${t.javaClass.simpleName}: ${t.message}")
            } finally {
                mainHandler.post { finishScan() }
            }
        }
    }

    private fun showListDone() {
        tvSummary.text = "列出完成，共 ${candidates.size} 个 so。点「扫描+加载」可走验证流程。"
    }

    private fun finishScan() {
        progress.visibility = View.GONE
        btnStart.isEnabled = true
        btnListOnly.isEnabled = true
        running = false
    }

    /**
     * Must run on the main thread because it touches `tvResult` and `scroll`. Code running in the
     * background uses `postLog` instead.
     */
    private fun appendLog(text: String, isError: Boolean = false) {
        logBuilder.append(text).append('\n')
        val start = coloredLog.length
        coloredLog.append(text).append('\n')
        if (isError) {
            // The span covers the text and its trailing newline. For example, with `start` = 10
            // and text "abc", red covers 10 to 14.
            coloredLog.setSpan(
                ForegroundColorSpan(Color.RED),
                start,
                coloredLog.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        tvResult.text = coloredLog
        // Scrolling is posted rather than done inline, so it runs after this text update has been
        // handled.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * 从后台线程安全地追加日志。
     * appendLog 内部会操作 tvResult.text / scroll，因此必须切回主线程执行；
     * 所有来自 BackgroundExecutor 的调用都应该走这里。
     */
    private fun postLog(text: String, isError: Boolean = false) {
        // Handler messages run in posting order, so log lines and the summary and progress posts
        // appear in the same order the background thread issued them.
        mainHandler.post { appendLog(text, isError) }
    }

    private fun buildEnvInfo(): String = buildString {
        appendLine("=== 环境信息 ===")
        appendLine("Device : ${Build.BRAND} ${Build.MODEL} (${Build.DEVICE})")
        appendLine("OS     : Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        appendLine("ABIs   : ${Build.SUPPORTED_ABIS.joinToString(",")}")
        appendLine("PageSz : ${getPageSize()}")
        appendLine("nativeLibDir: ${applicationInfo.nativeLibraryDir}")
        appendLine("sourceDir   : ${applicationInfo.sourceDir}")
        // `splitSourceDirs` is null when the app has no split APKs, and then the line is left out
        // entirely.
        applicationInfo.splitSourceDirs?.let { arr ->
            appendLine("splitSrcDirs: ${arr.joinToString(", ")}")
        }
        appendLine("================")
    }

    /** 通过反射调用 Os.sysconf(_SC_PAGESIZE) 获取页大小。 */
    private fun getPageSize(): String {
        // Any failure, including a missing class or a non-Long result, becomes
        // "unknown(ExceptionName)" instead of aborting the environment printout. A value of 4096
        // prints as "4096 (4KB)".
        return try {
            val osClass = Class.forName("android.system.Os")
            val osConst = Class.forName("android.system.OsConstants")
            // The `return` here leaves `getPageSize` itself with the fallback text when the
            // constant field is missing.
            val scField = runCatching { osConst.getField("_SC_PAGESIZE") }.getOrNull()
                ?: return "unknown(no _SC_PAGESIZE field)"
            val sysconf = osClass.getMethod("sysconf", Int::class.javaPrimitiveType)
            val v = sysconf.invoke(null, scField.getInt(null)) as Long
            "$v (${v / 1024}KB)"
        } catch (t: Throwable) {
            "unknown(${t.javaClass.simpleName})"
        }
    }

    // ---------------------------------------------------------------- 扫描阶段

    /**
     * 三类 so 来源：
     *  A. 内置 so：APK !/lib/​<abi>/​*.so；nativeLibraryDir；splitSourceDirs 中的 split APK
     *  B. 动态下载 so：ObbFileUtil.getSoDir() 当前路径 + filesDir/obblib 旧路径
     *  C. 原生 so（其它来源）：filesDir, getDir("libs"), getDir("plugins"), externalCacheDir 等私有目录下的 .so
     */
    private fun collectSoCandidates() {
        // Sources are scanned in a fixed order, and `putIfAbsent` keeps the label of the first
        // source to reach a path. Files under `filesDir/obblib` are scanned before the recursive
        // `filesDir` pass, so they keep the "filesDir/obblib(history)" label.
        candidates.clear()

        // ---- A. nativeLibraryDir
        val nativeLibDir = File(applicationInfo.nativeLibraryDir)
        scanDirForSo(nativeLibDir) { file ->
            candidates.putIfAbsent(file.absolutePath, "nativeLibraryDir")
        }

        // ---- B. 动态下载 so：当前 obb 路径
        runCatching {
            val sodir = ObbFileUtil.getSoDir(this)
            scanDirForSo(sodir) { file ->
                candidates.putIfAbsent(file.absolutePath, "ObbFileUtil.getSoDir")
            }
        }.onFailure {
            // A failure here is reported in both Logcat and the on-screen log. A failure on the
            // legacy path below goes only to Logcat.
            Log.w(TAG, "scan ObbFileUtil.getSoDir failed", it)
            postLog("[WARN] ObbFileUtil.getSoDir() 调用失败: ${it.javaClass.simpleName}: ${it.message}")
        }

        // ---- B. 动态下载 so：老路径（filesDir/obblib）
        runCatching {
            val legacyRoot = File(filesDir, "obblib")
            scanDirForSo(legacyRoot) { file ->
                candidates.putIfAbsent(file.absolutePath, "filesDir/obblib(history)")
            }
        }.onFailure { Log.w(TAG, "scan filesDir/obblib failed", it) }

        // ---- C. 原生 so（其它来源）：常见私有目录
        val extraDirs = listOf(
            filesDir,
            getDir("libs", MODE_PRIVATE),
            getDir("plugins", MODE_PRIVATE),
            externalCacheDir,
        )
        // `externalCacheDir` can be null, in which case `scanDirForSo` returns at once and
        // `dir?.name` is not reached.
        for (dir in extraDirs) {
            scanDirForSo(dir) { file ->
                candidates.putIfAbsent(file.absolutePath, "privateDir(${dir?.name})")
            }
        }

        // ---- A. ZIP 内 lib/<abi>（sourceDir 与 splitSourceDirs）
        // 扫到的 ZIP entry 是 "apk!/lib/..."，loadEntry 会自动走临时解压分支。
        val apkPaths = mutableListOf<String>()
        // APK entries get keys of the form "apkPath!/entryName". These never equal a filesystem
        // path, so a library found both in the APK and in `nativeLibraryDir` is listed and loaded
        // twice.
        apkPaths.add(applicationInfo.sourceDir)
        applicationInfo.splitSourceDirs?.forEach { apkPaths.add(it) }
        for (p in apkPaths) {
            scanApk(p) { entryName ->
                candidates.putIfAbsent("$p!/$entryName", "apk(${File(p).name})")
            }
        }

    }

    /** 把扫描到的 so 分组打印：来源 + 路径。便于人工核对清单是否齐。 */
    private fun printSoList() {
        // With no candidates, this prints a warning and the "未发现 so" summary and stops. `loadAll`
        // also returns early on an empty map.
        val total = candidates.size
        if (total == 0) {
            postLog("[WARN] 没有发现任何 so，请确认 APK 是否含 native 库。")
            mainHandler.post { showNoSoSummary() }
            return
        }
        // 按来源分组
        val grouped = candidates.entries.groupBy(
            keySelector = { it.value },
            valueTransform = { it.key }
        )
        // `getFullArchName` and `getSoDir` are only echoed here for manual checking. A `getSoDir`
        // failure is printed as "<error: …>" rather than thrown.
        val fullArch = AbiUtil.getFullArchName()
        val soDirPath = runCatching { ObbFileUtil.getSoDir(this).absolutePath }.getOrElse { "<error: ${it.message}>" }
        val legacyPath = File(filesDir, "obblib").absolutePath
        val msg = buildString {
            appendLine("")
            appendLine("=== 扫描来源补充 ===")
            appendLine("runtime arch (getFullArchName) : $fullArch")
            appendLine("ObbFileUtil.getSoDir          : $soDirPath")
            appendLine("filesDir/obblib history root  : $legacyPath")
            appendLine("================")

            appendLine("")
            appendLine("=== 扫到的 so 列表（总 $total 个，按来源分组）===")
            var idx = 0
            // `groupBy` keeps sources in first-seen order, so numbering here can differ from load
            // order. For candidates A(src1), B(src2), C(src1), the list numbers them A#1, C#2,
            // B#3, while `loadAll` numbers them A#1, B#2, C#3.
            for ((source, paths) in grouped) {
                appendLine("")
                appendLine("--- [$source]  ${paths.size} 个 ---")
                for (p in paths) {
                    idx++
                    appendLine(String.format("  #%-3d %s", idx, displayPath(p)))
                }
            }
            appendLine("================")
        }
        postLog(msg)
        // This summary is posted after the list text. In list-only mode, `showListDone` later
        // overwrites it.
        mainHandler.post { showListedSummary(total) }
    }

    private fun showNoSoSummary() {
        tvSummary.text = "扫描完成：未发现 so"
    }

    private fun showListedSummary(total: Int) {
        tvSummary.text = "列出完成：总 $total 个 so"
    }

    /** 扫描 APK ZIP 内 lib/​<abi>/​*.so。caller 持有路径回调。 */
    private fun scanApk(apkPath: String, onEntry: (String) -> Unit) {
        // A missing or unreadable APK is skipped silently. Zip errors go only to Logcat, and `use`
        // closes the zip in both cases.
        val apkFile = File(apkPath)
        if (!apkFile.exists() || !apkFile.canRead()) return
        runCatching {
            ZipFile(apkFile).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val name = entry.name
                    // Every `lib/` `.so` entry of every ABI is reported, including ABIs the device
                    // does not list in `SUPPORTED_ABIS`.
                    if (!entry.isDirectory && name.startsWith("lib/") && name.endsWith(".so")) {
                        // 不按 ABI 过滤，所有 ABI 的 so 都列出
                        onEntry(name)
                    }
                }
            }
        }.onFailure { Log.w(TAG, "scanApkSo failed for $apkPath", it) }
    }

    /** 扫某目录下的所有 .so 文件（递归遍历全部子目录）。 */
    private fun scanDirForSo(root: File?, onFile: (File) -> Unit) {
        // Walks the tree iteratively with `q` as a stack (`removeLast`), so the order is
        // depth-first. A directory whose `listFiles` returns null is skipped instead of failing
        // the scan.
        if (root == null || !root.exists() || !root.isDirectory) return
        val q = ArrayDeque<File>()
        q.addLast(root)
        while (q.isNotEmpty()) {
            val d = q.removeLast()
            val list = d.listFiles() ?: continue
            for (c in list) {
                if (c.isDirectory) q.addLast(c)
                else if (c.isFile && c.name.endsWith(".so")) onFile(c)
            }
        }
    }

    // ---------------------------------------------------------------- 加载阶段

    /** 逐个加载并分类结果，单个失败不影响后续。 */
    private fun loadAll() {
        // Runs on the background thread. The counters are local, and `failedResults` is only
        // filled and read here, then shown through posted lines.
        val total = candidates.size
        if (total == 0) return
        postLog("\n=== 开始逐个加载（共 $total 个）===")
        var nOk = 0;
        var nLoaded = 0;
        var nNotExist = 0;
        var nAlign = 0;
        var nOther = 0
        failedResults.clear()

        var idx = 0
        for ((key, source) in candidates) {
            idx++
            val i = idx
            // `i` captures the current index. The posted lambda may run after `idx` has already
            // advanced, and a captured `var` would show that later value.
            mainHandler.post { updateProgress(total, i) }
            val r = loadEntry(key, source)
            // Only alignment failures are drawn red. Other failures stay in the default colour.
            postLog(r.formatLine(idx, displayPath(key)), isError = r.kind == ResultKind.FAIL_ALIGN)
            if (r.kind == ResultKind.FAIL_ALIGN) failedResults.add(r)
            when (r.kind) {
                ResultKind.OK -> nOk++
                ResultKind.ALREADY_LOADED -> nLoaded++
                ResultKind.NOT_EXIST -> nNotExist++
                ResultKind.FAIL_ALIGN -> nAlign++
                ResultKind.FAIL_OTHER -> nOther++
            }
        }

        val summary = buildString {
            appendLine("")
            appendLine("=== 汇总 ===")
            appendLine("总计  : $total")
            appendLine("加载成功     : $nOk")
            appendLine("已加载(略过) : $nLoaded")
            appendLine("文件不存在   : $nNotExist")
            appendLine("疑似16K未对齐: $nAlign")
            appendLine("其它失败     : $nOther")
            appendLine("============")
        }
        postLog(summary)

        // 把「未对齐」的 so 单独汇总一份，方便一眼核对哪些 so 没对齐
        if (failedResults.isNotEmpty()) {
            // Repeats the alignment failures in a block renumbered from 1 (!#1, !#2 …),
            // independent of their load indices.
            postLog("=== 未对齐 so（重点标红）共 ${failedResults.size} 个 ===", isError = true)
            var fi = 0
            for (r in failedResults) {
                fi++
                val line = buildString {
                    append(String.format("  !#%-3d (%s) %s", fi, r.source, displayPath(r.path)))
                    if (r.message.isNotEmpty()) append("\n       -> ${r.message}")
                }
                postLog(line, isError = true)
            }
            postLog("====================================", isError = true)
        }

        // The counts are passed by value, so the summary matches this run even though the lambda
        // runs later.
        mainHandler.post { showFinalSummary(nOk, nLoaded, nAlign, nOther, nNotExist) }
    }

    /** 解析 entry：`apk!/lib/<abi>/xxx.so`（从 APK 解压并加载） 或 文件绝对路径（直接加载），返回结果 */
    private fun loadEntry(key: String, source: String): LoadResult {
        // A key containing "!/" after position 0 is treated as an APK entry. For example,
        // "/data/app/x/base.apk!/lib/arm64-v8a/libfoo.so" splits into the APK path
        // "/data/app/x/base.apk" and the entry "lib/arm64-v8a/libfoo.so".
        val sep = key.indexOf("!/")
        return if (sep > 0) {
            // 形如 apk!/lib/<abi>/xxx.so -> 解压到 cacheDir 后再 System.load
            val apkPath = key.substring(0, sep)
            val entryName = key.substring(sep + 2)
            extractAndLoad(key, source, apkPath, entryName)
        } else {
            loadFromFile(key, source)
        }
    }

    /** 直接 System.load 一个绝对路径 .so */
    private fun loadFromFile(path: String, source: String): LoadResult {
        val f = File(path)
        // A missing, unreadable or zero-length file all count as NOT_EXIST. When the file is
        // absent, `len` is reported as -1.
        if (!f.exists() || !f.canRead() || f.length() == 0L) {
            return LoadResult(
                path, source, ResultKind.NOT_EXIST, "exists=${f.exists()}, canRead=${f.canRead()}, len=${if (f.exists()) f.length() else -1L}"
            )
        }
        // `runCatching` catches Throwable, so an UnsatisfiedLinkError, which is an Error, is
        // classified here instead of escaping `loadAll`.
        return runCatching<LoadResult> {
            System.load(path)
            LoadResult(path, source, ResultKind.OK, "")
        }.getOrElse { e ->
            when (e) {
                is UnsatisfiedLinkError -> classifyLinkError(path, source, e)
                else -> LoadResult(path, source, ResultKind.FAIL_OTHER, "${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /**
     * 从 APK 中拷贝 lib/<abi>/xxx.so 到 cacheDir/so_align_test 后再加载。
     * 每次都会重新拷贝覆盖已有文件。
     */
    private fun extractAndLoad(
        key: String, source: String, apkPath: String, entryName: String
    ): LoadResult {
        val apkFile = File(apkPath)
        if (!apkFile.exists() || !apkFile.canRead()) {
            return LoadResult(key, source, ResultKind.NOT_EXIST, "apk not exist or unreadable: $apkPath")
        }
        // The file name is the entry path with '/' turned into '_'. For example,
        // "lib/arm64-v8a/libfoo.so" becomes "lib_arm64-v8a_libfoo.so", so libraries with the same
        // name under different ABIs get separate files.
        val outDir = File(cacheDir, "so_align_test")
        // 用 entry 内部相对路径（'/' 换成 '_'）做文件名
        val outFile = File(outDir, entryName.replace('/', '_'))
        // A `return` inside these inline lambdas leaves `extractAndLoad` directly, and `use` still
        // closes the zip and streams on the way out.
        runCatching {
            outFile.parentFile?.mkdirs()
            ZipFile(apkFile).use { zip ->
                val entry = zip.getEntry(entryName)
                    ?: return LoadResult(key, source, ResultKind.NOT_EXIST, "entry not found in apk: $entryName")
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(outFile).use { out ->
                        input.copyTo(out)
                    }
                }
            }
        }.onFailure {
            return LoadResult(key, source, ResultKind.FAIL_OTHER, "extract failed: ${it.javaClass.simpleName}: ${it.message}")
        }
        // Checks the copy before loading, so a failed or empty extraction is reported as NOT_EXIST
        // rather than as a linker error.
        if (!outFile.exists() || outFile.length() == 0L) {
            return LoadResult(key, source, ResultKind.NOT_EXIST, "extracted file invalid: ${outFile.absolutePath}")
        }
        return runCatching<LoadResult> {
            // The extracted copy is loaded, not the APK entry. The result stays keyed by `key`,
            // and the copy's location travels in the message.
            System.load(outFile.absolutePath)
            LoadResult(key, source, ResultKind.OK, "extractedTo=${outFile.absolutePath}")
        }.getOrElse { e ->
            when (e) {
                is UnsatisfiedLinkError -> classifyLinkError(key, source, e)
                else -> LoadResult(key, source, ResultKind.FAIL_OTHER, "${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /**
     * 把 UnsatisfiedLinkError 的 message 归类为 16K 未对齐 / 已加载 / 其它失败。
     * 关键词（全部小写化后包含即命中）：
     *  - "16-kb" / "16kb" / "16 kb"
     *  - "p_align"
     *  - "page size"
     *  - "not aligned"
     */
    private fun classifyLinkError(path: String, source: String, e: UnsatisfiedLinkError): LoadResult {
        // A null message becomes "", matches no keyword and ends up as FAIL_OTHER with the
        // exception class name. "already loaded" is tested first, so a message matching both
        // categories counts as ALREADY_LOADED.
        val msg = (e.message ?: "").lowercase()
        val isAlign = msg.contains("16-kb") || msg.contains("16kb") || msg.contains("16 kb")
            || msg.contains("p_align") || msg.contains("page size") || msg.contains("not aligned")
        return when {
            msg.contains("already loaded") -> LoadResult(path, source, ResultKind.ALREADY_LOADED, e.message ?: "")
            isAlign -> LoadResult(path, source, ResultKind.FAIL_ALIGN, e.message ?: e.javaClass.simpleName)
            else -> LoadResult(path, source, ResultKind.FAIL_OTHER, e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * 路径简化展示：APK 内的条目显示为 apkName + 内部 entry，其它路径原样返回。
     * 让日志一眼可读。
     */
    private fun displayPath(key: String): String {
        // Example: "/data/app/x/base.apk!/lib/arm64-v8a/libfoo.so" is shown as
        // "apk:base.apk!/lib/arm64-v8a/libfoo.so". Plain file paths are returned unchanged.
        val sep = key.indexOf("!/")
        if (sep > 0) {
            val apk = File(key.substring(0, sep)).name
            val entry = key.substring(sep + 2)
            return "apk:$apk!/$entry"
        }
        return key
    }

    // ---------------------------------------------------------------- UI 辅助

    private fun updateProgress(total: Int, idx: Int) {
        // The first call switches the bar from the indeterminate spinner that `startScan` set to a
        // determinate bar sized to `total`.
        progress.isIndeterminate = false
        progress.max = total
        progress.progress = idx
        tvSummary.text = "进度 $idx / $total"
    }

    private fun showFinalSummary(ok: Int, loaded: Int, align: Int, other: Int, miss: Int) {
        // Already-loaded libraries count as successes. Missing files are shown apart and count as
        // neither success nor failure.
        tvSummary.text = "完成：成功 ${ok + loaded} / 失败 ${align + other} / 不存在 $miss"
    }

    // ---------------------------------------------------------------- 复制 / 分享

    private fun copyResults() {
        // Copies the plain-text buffer, so the red marking is not included.
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("so_align_test", logBuilder.toString()))
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    private fun shareResults() {
        // Shares the same plain text as the copy action through a chooser.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "So 16KB 对齐测试结果")
            putExtra(Intent.EXTRA_TEXT, logBuilder.toString())
        }
        startActivity(Intent.createChooser(intent, "分享 so 测试结果"))
    }

    companion object {
        private const val TAG = "SoAlignTest"
    }
}
