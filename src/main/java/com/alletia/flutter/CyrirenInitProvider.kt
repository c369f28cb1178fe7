/*
 * Runs app-wide startup from a ContentProvider, which Android creates before Application.onCreate,
 * so storage, reporting, networking and user state are ready early. onCreate initialises those
 * services, loads the user when auth info exists and requests remote config. It then reads config
 * flags that decide whether native crash capture and the uncaught-exception guard are installed.
 * Crashes go through CrashReportHandler, whose reporting and return value also follow config
 * flags. A separate step starts the Lua script manager in the :plugin process, and the provider
 * serves no data.
 */
package com.alletia.flutter

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AuthUtil
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.dynamic.LuaScriptManager
import com.alletia.cyriren.utils.AbiUtil
import com.alletia.cyriren.utils.CrashHandlerGuard
import com.alletia.cyriren.utils.GameVersionProvider
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.report.ReportUtil
import crash.CrashLogger
import nativecrash.NativeCrashLoader

class CyrirenInitProvider : ContentProvider() {

    private val logTag = "InitProvider"

    override fun onCreate(): Boolean {
        try {
            Log.i(logTag, "InitProvider onCreate")
            (context!!.applicationContext).apply {
                MMKVUtil.init(this)
                ReportUtil.init(this, false)
                CoreNet.init(this)
                AbiUtil.init(this)

                // The widget types are stored on UserMgr whether or not auth info is present; only
                // the user init below depends on it.
                val snsInfo = AuthUtil.getSnsInfo()
                val installedWidgetTypes = AppWidgetHelper.getInstalledWidgetTypes(this)
                UserMgr.getInstance().widgetType = installedWidgetTypes

                if (snsInfo == null || snsInfo.isEmpty()) {
                    Log.d(logTag, "auth info is null")
                } else {
                    UserMgr.getInstance().init(snsInfo)
                }
                // The callback only logs the result code and key count; both trailing flags are
                // passed as true.
                PBConfigMgr.getInstance().fetchConfig(ClientKVReq(), { code, kv ->
                    TLog.i(logTag, "pb config $code: ${kv.size} keys")
                }, true, true)
                UserMgr.getInstance().setProcTs(System.currentTimeMillis())
                GameVersionProvider.init()

                // 全局捕获异常开关，默认开启
                val catchExceptionConfig =
                    PBConfigMgr.getInstance().optBool("global_catch_exception", true)
                TLog.d(logTag, "InitProvider onCreate catchExceptionConfig: $catchExceptionConfig")

                val initSentry = PBConfigMgr.getInstance().optBool("init_sentry", true)
                // Native crash loading is tried only when init_sentry is on; if tryLoadEarly
                // throws, ok becomes false and CrashLogger.init still runs, with false.
                if (initSentry) {
                    val ok =
                        runCatching { NativeCrashLoader.tryLoadEarly(this) }
                            .getOrElse {
                                Log.e(logTag, "tryLoadEarly fail, fallback to java-only", it)
                                false
                            }

                    CrashLogger.init(ok)
                }

                if (catchExceptionConfig) {
                    // The guard is given CrashReportHandler, and the lifecycle guard is attached
                    // only when the application context is an Application instance.
                    CrashHandlerGuard.init(CrashReportHandler)
                    CrashHandlerGuard.ensureAtTop()
                    context?.applicationContext?.let { ctx ->
                        (ctx as? Application)?.let { app ->
                            CrashHandlerGuard.attachLifecycleGuard(app)
                        }
                    }
                    Log.d(
                        logTag,
                        "onCreate: install CrashHandlerGuard, current=" + Thread.getDefaultUncaughtExceptionHandler().javaClass.name
                    )
                }
            }
        } catch (throwable: Throwable) {
            Log.e(logTag, "onCreate", throwable)
        }

        // 初始化 Lua 脚本管理器（仅在 :plugin 进程中）
        try {
            // This block has its own try, so it still runs when the setup above failed; a process
            // name such as app:plugin passes the check.
            val currentProcess = AbiUtil.getProcessName()
            if (currentProcess.contains(":plugin")) {
                LuaScriptManager.init(context!!.applicationContext)
            }
        } catch (t: Throwable) {
            Log.e(logTag, "LuaScriptManager.init failed", t)
        }

        // Returning true reports the provider as loaded even when an initialisation step threw.
        return true
    }

    /**
     * No data is exposed: query, getType and insert give null, while delete and update report 0
     * rows.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    /**
     * Handles an uncaught exception: if CrashLogger says the system is already dead, it returns
     * false without reporting. Otherwise it logs the exception, sends a customPerf event only when
     * global_report_exception is on (default false), and passes the throwable to CrashLogger when
     * sentry_native_report is on. A failure while reporting is logged and swallowed, and the
     * returned boolean is the crash_exit_app config value.
     */
    private object CrashReportHandler : CrashHandlerGuard.Callback {
        override fun onUncaughtException(
            thread: Thread,
            exception: Throwable
        ): Boolean {
            val alreadyDead = CrashLogger.isSystemDead(exception)
            if (alreadyDead) {
                Log.w(
                    "InitProvider",
                    "uncaughtException: system dead, skip report",
                    exception
                )
                return false
            }

            try {
                val stackTrace = Log.getStackTraceString(exception)
                val reportException =
                    PBConfigMgr.getInstance().optBool("global_report_exception", false)
                Log.e("InitProvider", "uncaughtException", exception)
                if (reportException) {
                    ReportUtil.reportEvent(
                        "customPerf", mapOf(
                            "name" to "crash",
                            "channel" to exception.message,
                            "desc" to stackTrace,
                        )
                    )
                }
                val sentryReport = PBConfigMgr.getInstance().optBool("sentry_native_report", true)
                if (sentryReport) {
                    CrashLogger.report("GlobalUnCatch", exception)
                }
            } catch (t: Throwable) {
                Log.e("InitProvider", "report crash error", t)
            }

            return PBConfigMgr.getInstance().optBool("crash_exit_app", true)
        }
    }
}
