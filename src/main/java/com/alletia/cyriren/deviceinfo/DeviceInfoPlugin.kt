/*
 * A Flutter method channel named "deviceinfo" answers two calls with maps of device hardware,
 * memory and storage figures. onAttachedToEngine must run first: it creates the channel, keeps the
 * application context and fetches the ActivityManager, and without that manager both collectors
 * return an empty map. Each call goes through runAndReply, which runs the collector on one
 * background thread and completes a SettableFuture. The future's callback then posts the success
 * or error reply back through a main-looper Handler. CPU figures come from /proc/cpuinfo and
 * cpufreq files under /sys, memory from ActivityManager, and storage from StatFs, with byte counts
 * divided down to whole megabytes.
 */
package com.alletia.cyriren.deviceinfo

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.text.TextUtils
import android.util.Log

import androidx.annotation.NonNull

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import com.google.common.util.concurrent.ThreadFactoryBuilder

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class DeviceInfoPlugin: FlutterPlugin, MethodCallHandler {
    /**
     * Set in onAttachedToEngine; touching it before attachment throws because it is lateinit.
     */
    private lateinit var channel : MethodChannel
    private lateinit var applicationContext: android.content.Context
    /**
     * Stays null until attachment, and both map builders return an empty map while it is null.
     */
    private var activityManager: ActivityManager? = null

    private val mTag = "DeviceInfoPlugin"
    /**
     * Divisor from bytes to whole megabytes, e.g. 2147483648 / 1048576 = 2048.
     */
    private val mB = 1024 * 1024
    /**
     * Divisor from kilobytes to megabytes, used for the PSS figures, which ActivityManager reports
     * in kilobytes.
     */
    private val mK = 1024
    private val mainThreadExecutor: Executor = MainThreadExecutor()
    /**
     * A single worker thread, so overlapping channel calls are collected one at a time in arrival
     * order.
     */
    private val backgroundExecutor: Executor =
        Executors.newSingleThreadExecutor(ThreadFactoryBuilder().setNameFormat("device-info-background-%d")
            .setPriority(Thread.NORM_PRIORITY).build())

    /**
     * Adapts the main looper to Executor so the future's callback, and with it the Flutter Result
     * reply, runs on the main thread.
     */
    private class MainThreadExecutor : Executor {
        private val mainHandler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            mainHandler.post(command)
        }
    }

    /**
     * Returns the last space-separated word of the first "Hardware" line, e.g. "Hardware : Foo Bar
     * X1" gives "X1"; returns an empty string when no such line exists or reading fails.
     */
    private fun readHardwareInfo(): String {
        try {
            val fr = FileReader("/proc/cpuinfo")
            val br = BufferedReader(fr)
            var text: String? = br.readLine()
            while (text != null) {
                // A line with more than one colon splits into more than two parts and is skipped
                // by the size check.
                val array = text.split(":")
                if (array.size == 2
                    && array[0].trim().equals(
                        "Hardware",
                        ignoreCase = true
                    )
                ) {
                    val cpuInfo: String = array[1].trim()
                    val split = cpuInfo.split(" ")
                    return if (!split.isEmpty() && split.lastIndex >= 0) {
                        split[split.lastIndex]
                    } else {
                        cpuInfo
                    }
                }
                text = br.readLine()
            }
        } catch (e: Throwable) {
            Log.e(mTag, "getHardwareInfo failed:", e)
        }
        return ""
    }

    /**
     * Runs cat on the cpuinfo_max_freq files of core 0 and of the last core and keeps the largest
     * numeric line, e.g. output "1804800\n2841600" yields "2841600". If no line parses above zero,
     * it returns the trimmed raw text instead, which is "N/A" when the process could not start.
     */
    private fun getMaxCpuFreq(numCores: Int): String {
        var max = 0
        var result: String
        val process: Process?
        try {
            process = ProcessBuilder(
                "/system/bin/cat",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq",
                "/sys/devices/system/cpu/cpu" + (numCores - 1) + "/cpufreq/cpuinfo_max_freq"
            ).start()
            val `in` = process.inputStream
            // Output is read in 48-byte chunks and appended to result.
            val buffer = ByteArray(48)
            result = ""
            while (`in`.read(buffer) != -1) {
                // the read buffer is reused, so strip its NUL padding after each chunk
                result = (result + String(buffer)).trim { it == '\u0000' }
            }
            `in`.close()
        } catch (e: Exception) {
            e.printStackTrace()
            result = "N/A"
        }
        // Strips NUL padding, then whitespace and control characters at both ends, before
        // splitting the output into one value per line.
        val freqs = result.trim { it == '\u0000' }.trim { it <= ' ' }
        try {
            for (freq in freqs.split("\n")) {
                if (TextUtils.isDigitsOnly(freq) && freq.toInt() > max) {
                    max = freq.toInt()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return if (max > 0) max.toString() else freqs
    }

    /**
     * Mirrors getMaxCpuFreq with the min files; min == 0 means no value has been seen yet, so the
     * first numeric line is always taken. For example, "300000\n710400" yields "300000".
     */
    private fun getMinCpuFreq(numCores: Int): String {
        var min = 0
        var result: String
        val process: Process?
        try {
            process = ProcessBuilder(
                "/system/bin/cat",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq",
                "/sys/devices/system/cpu/cpu" + (numCores - 1) + "/cpufreq/cpuinfo_min_freq"
            ).start()
            val `in` = process.inputStream
            val buffer = ByteArray(48)
            result = ""
            while (`in`.read(buffer) != -1) {
                // the read buffer is reused, so strip its NUL padding after each chunk
                result = (result + String(buffer)).trim { it == '\u0000' }
            }
            `in`.close()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            result = "N/A"
        }
        val freqs = result.trim { it == '\u0000' }.trim { it <= ' ' }
        try {
            for (freq in freqs.split("\n")) {
                if (TextUtils.isDigitsOnly(freq)
                    && (freq.toInt() < min || min == 0)
                ) {
                    min = freq.toInt()
                }
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
        return if (min > 0) min.toString() else freqs
    }

    /**
     * Reads only core 0's scaling_cur_freq and returns its first line trimmed; a missing file or
     * read error leaves "N/A".
     */
    private val currentCpuFreq: String
        get() {
            var result = "N/A"
            try {
                val fr =
                    FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")
                val br = BufferedReader(fr)
                val text = br.readLine()
                result = text.trim { it <= ' ' }
                return result
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return result
        }

    /**
     * Free space on the data partition, floored to whole megabytes.
     */
    val availableInternal:Long
        get(){
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val availableBytes = stat.availableBytes
            return availableBytes / mB
        }

    /**
     * Returns -1 when external storage is not mounted. Otherwise it returns the free megabytes at
     * dirPath, or at the default external directory when dirPath is null.
     */
    fun getAvailableExternalSize(dirPath: String?): Long {
        return if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
            -1
        } else {
            val path: String = if (dirPath != null) {
                dirPath
            } else {
                Environment.getExternalStorageDirectory().path
            }
            val stat = StatFs(path)
            val availableBytes = stat.availableBytes
            availableBytes / mB
        }
    }

    /**
     * Total size of the data partition in whole megabytes.
     */
    val totalInternal:Long
        get(){
            val path = Environment.getDataDirectory()
            val stat = StatFs(path.path)
            val totalBytes = stat.totalBytes
            return totalBytes / mB
        }

    /**
     * Same rules as getAvailableExternalSize, but it reports total rather than free megabytes.
     */
    fun getTotalExternalSize(dirPath: String?): Long {
        return if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
            -1
        } else {
            val path: String = if (dirPath != null) {
                dirPath
            } else {
                Environment.getExternalStorageDirectory().path
            }
            val stat = StatFs(path)
            val totalBytes = stat.totalBytes
            totalBytes / mB
        }
    }

    /**
     * Turns the future's outcome into the Flutter reply; a failure uses the exception's class name
     * as the error code and its message as the error message.
     */
    private class FutureResultCallback(private val result: Result) : FutureCallback<Any?> {
        override fun onSuccess(v: Any?) {
            result.success(v)
        }

        override fun onFailure(t: Throwable) {
            result.error(t.javaClass.name, t.message, null)
        }
    }

    /**
     * Any Throwable from the callable is stored in the future, so it becomes an error reply on the
     * main thread instead of escaping the worker.
     */
    private fun runAndReply(callable: Callable<*>, result: Result) {
        val settableFuture = SettableFuture.create<Any?>()
        Futures.addCallback(settableFuture, FutureResultCallback(result), mainThreadExecutor)
        backgroundExecutor.execute {
            try {
                settableFuture.set(callable.call())
            } catch (e: Throwable) {
                settableFuture.setException(e)
            }
        }
    }

    /**
     * All three frequencies are parsed to Int before any key is stored. If one of them is not
     * numeric, e.g. "N/A", toInt throws, the catch logs it, and an empty map comes back.
     */
    private fun getBaseInfo(): HashMap<String, Any> {
        val baseInfo: HashMap<String, Any> = HashMap<String, Any>()
        if (activityManager == null) {
            return baseInfo
        }
        try {
            val startMs = System.currentTimeMillis()
            val memInfo = ActivityManager.MemoryInfo()
            activityManager!!.getMemoryInfo(memInfo)
            val numCores = Runtime.getRuntime().availableProcessors()
            val max = getMaxCpuFreq(numCores).toInt()
            val min = getMinCpuFreq(numCores).toInt()
            val cur = currentCpuFreq.toInt()
            // Memory and storage values are sent as Int megabytes; an unmounted SD card gives -1
            // for sdSize.
            baseInfo["sysMem"] = ((memInfo.totalMem) / mB).toInt()
            baseInfo["internSize"] = (totalInternal).toInt()
            baseInfo["sdSize"] = (getTotalExternalSize(null)).toInt()
            baseInfo["model"] = Build.MODEL
            baseInfo["brand"] = Build.BRAND

            baseInfo["maxFreq"] = max
            baseInfo["minFreq"] = min
            baseInfo["curFreq"] = cur
            baseInfo["cpuNum"] = numCores
            val hardware = readHardwareInfo()
            // Falls back to Build.HARDWARE when /proc/cpuinfo had no usable Hardware line.
            if (hardware.isNotEmpty()) {
                baseInfo["hardware"] = hardware
            } else {
                baseInfo["hardware"] = Build.HARDWARE
            }

            val end = System.currentTimeMillis()
            Log.i(mTag,
                " max:" + max + " min:" + min + " cpuNum:" + baseInfo["cpuNum"].toString() + " " + baseInfo["hardware"].toString() + " takes: " + (end - startMs) + " ms")

        } catch (e: Throwable) {
            Log.e(mTag, "",e)
        }
        return baseInfo
    }

    private fun getRealTimeInfo(): HashMap<String, Any> {
        val realTimeInfo: HashMap<String, Any> = HashMap<String, Any>()
        if (activityManager == null) {
            return realTimeInfo
        }
        try {
            val startMs = System.currentTimeMillis()
            // memoryClass is the per-app heap limit in megabytes.
            val memory = activityManager!!.memoryClass
            val memInfo = ActivityManager.MemoryInfo()
            activityManager!!.getMemoryInfo(memInfo)
            val sysTotal = (memInfo.totalMem) / mB
            val sysAvailable = (memInfo.availMem) / mB
            // Queries PSS for this process only. totalPss is divided by mK to give megabytes, and
            // the value is 0 unless exactly one entry came back.
            val memUsage =
                activityManager!!.getProcessMemoryInfo(listOf(android.os.Process.myPid()).toIntArray())
            val pss: Int = if (memUsage.size == 1)
                (memUsage[0].totalPss) / mK else 0
            realTimeInfo["appTotalMem"] = memory
            realTimeInfo["threshold"] = (memInfo.threshold) / mB
            realTimeInfo["sysMem"] = sysTotal.toInt()
            realTimeInfo["availInternSize"] = (availableInternal).toInt()
            realTimeInfo["availSDSize"] = (getAvailableExternalSize(null)).toInt()
            realTimeInfo["appMem"] = pss
            realTimeInfo["sysAvailMem"] = sysAvailable.toInt()
            // The SDK level is sent as a String, unlike the Int values beside it.
            realTimeInfo["sdk_int"] = Build.VERSION.SDK_INT.toString()

            val end = System.currentTimeMillis()
            Log.i(mTag,
                "sysAvailMem:" + sysAvailable + " sysTotalMem: " + sysTotal + " totalPss:" + (memUsage.get(
                    0
                ).totalPss) / mK + " nativePss: " + (memUsage.get(0).nativePss) / mK + " threshold: " + (memInfo.threshold) / mB + " memory:" + memory + " takes: " + (end - startMs) + " ms")

        } catch (e: Exception) {
            Log.e(mTag, "",e)
        }
        return realTimeInfo
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Dart side uses.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "deviceinfo")
        applicationContext = flutterPluginBinding.applicationContext

        channel.setMethodCallHandler(this)
        // Fetched after the handler is registered; the collectors run on a later call, not during
        // attachment.
        activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the background executor and the cached ActivityManager are
        // left as they are.
        channel.setMethodCallHandler(null)
    }

    /**
     * Dispatches on the method name, and any name other than the two supported ones gets
     * notImplemented.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        if (call.method == "getDeviceBaseInfo") {
            runAndReply(Callable {
                return@Callable getBaseInfo()
            }, result)
        } else if (call.method == "getDeviceRealTimeInfo") {
            runAndReply(Callable {
                return@Callable getRealTimeInfo()
            }, result)
        } else {
            result.notImplemented()
        }
    }
}
