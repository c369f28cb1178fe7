/*
 * Runs as an Android service that receives command intents through onStartCommand and dispatches
 * each by its action string: launching the Flutter club page, widget pinning, auth and push-token
 * reporting, picture-in-picture closing, logout and debug-only process control. onCreate builds
 * and starts a command interceptor first. The first start command then builds a GameSessionManager
 * that shares that interceptor. Every later command goes through the interceptor before the action
 * switch. The companion object lets other components bind to and unbind from the service through
 * one shared connection, and load the engine with a result callback.
 */
package com.alletia.flutter.im

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.util.Log
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.flutter.CyrirenSDK
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.AssetsLoader
import com.alletia.flutter.engine.EngineLoader
import com.alletia.flutter.engine.LoadCallback
import com.alletia.flutter.interceptor.SliceCommandInterceptor
import com.alletia.flutter.utils.AuthUtil
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.util.WidgetInstallHelper
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.WebViewPreloader
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.iswitch.SwitchBit
import com.alletia.cyriren.utils.report.ReportUtil
import crash.CrashLogger
import game.GameSessionManager
import game.LegacyWidgetInstaller
import game.UniversalWidgetInstaller
import intercept.CommandInterceptor
import intercept.DefaultCommandInterceptor
import flags.BoolConfigReader
import pip.PipManager

private const val TAG = "CyrirenBGService"

class CyrirenBGService : Service() {

    /**
     * Its class adds nothing to Binder, so a bound client gets only a live connection and no API
     * to call.
     */
    private val binder = ServiceBinder()
    /**
     * Assigned in onCreate. It stays null if createInterceptor throws, and then every intercept
     * call is skipped and GameSessionManager is built with null.
     */
    private var interceptor: CommandInterceptor? = null

    /**
     * 关闭小窗
     * */
    private fun closeVideoWindow(context: Context) {
        if (!CyrirenSDK.isInPluginProcess(context)) {
            Log.d("CyrirenSDK", "closeVideoWindow club is not running");
            return
        }

        PipManager.getInstance(applicationContext).closeWindow()
    }

    /**
     * SliceModeConfig.ENABLE_SLICE_MODE picks the interceptor type, and both types receive this
     * service as their context.
     */
    private fun createInterceptor(): CommandInterceptor {
        return if (SliceModeConfig.ENABLE_SLICE_MODE) {
            SliceCommandInterceptor(this)
        } else {
            DefaultCommandInterceptor(this)
        }
    }

    /**
     * Null until the first onStartCommand. After onDestroy releases it, it is not cleared.
     */
    private var gameManager: GameSessionManager? = null



    /**
     * A null intent is ignored. The action string picks the handler, and unknown actions fall
     * through to the empty else branch.
     */
    private fun handleCmd(intent: Intent?) {
        intent ?: return
        val cmd = intent.action
        TLog.i(TAG, "handleCmd cmd=$cmd ${intent.data}")

        // A true result from the interceptor ends handling here, so the switch below never runs
        // for that intent.
        if (interceptor?.intercept(intent) == true) {
            Log.e(TAG, "handleCmd is intercepted")
            try {
                // Only these two actions still forward the current SNS auth info to the game
                // manager while intercepted; any other intercepted action is dropped. Failures are
                // printed and not reported.
                if (cmd == "enter_game_lobby"
                    || cmd == "auth_info_change") {
                    val initRouter = intent.getStringExtra("init_router")
                    val authInfo = AuthUtil.getSnsInfo() ?: ""
                    gameManager?.notifyAuthInfo(authInfo, initRouter!!, cmd)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return
        }

        when (cmd) {

            //登录上报
            "enter_game_lobby" -> {
                try {
                    // The push token is uploaded only if onEnterGameLobby returns without
                    // throwing, because both calls share one try block.
                    gameManager?.onEnterGameLobby(intent)
                    //上报推送token
                    PushTokenMgr.uploadPushToken(applicationContext)
                } catch (e: Throwable) {
                    TLog.e(TAG, "", e)
                    CrashLogger.reportException("ACTION_ENTER_GAME_LOBBY", e)
                }
            }

            "launch_club" -> {
                try {
                    // A widget install request carried by this intent takes precedence: when the
                    // installer reports it handled the intent, the club is not launched.
                    if (UniversalWidgetInstaller.handleRequest(applicationContext, intent)) {
                        // 请求已处理，不再处理
                        TLog.d(TAG, "install widget req has been processed.")
                        return
                    }
                    // A missing router becomes an empty string before it reaches UserMgr.init.
                    val initRouter = intent.getStringExtra("init_router") ?: ""
                    //初始化UserMgr信息
                    launchClub(applicationContext, initRouter)
                } catch (e: Throwable) {
                    TLog.e(TAG, "", e)
                    CrashLogger.reportException("ACTION_LAUNCH_CLUB", e)
                }
            }

            //sns登录
            "auth_info_change" -> {
                val initRouter = intent.getStringExtra("init_router")
                val authInfo = AuthUtil.getSnsInfo() ?: ""
                // With no router extra the auth change is ignored entirely. A false or null result
                // from notifyAuthInfo (null when there is no manager) skips the refresh.
                if (initRouter != null) {
                    val ret: Boolean? = gameManager?.notifyAuthInfo(authInfo, initRouter, "auth_info_change")
                    Log.d(TAG, "authInfoChange:$ret")
                    //授权信息改变了
                    if (ret == true) {
                        gameManager?.refreshGame(initRouter, false)
                    }
                }
            }

            //install widget 入口
            "pin_widget_request" -> {
                try {
                    // When the universal installer is enabled but installRequest returns false,
                    // the club is launched instead, with the router from the same intent. When it
                    // is disabled, the legacy installer handles the intent.
                    if (UniversalWidgetInstaller.isEnabled()) {
                        if (!UniversalWidgetInstaller.installRequest(applicationContext, intent)) {
                            TLog.d(
                                TAG,
                                "forwardApiCallToNewInstallRequest process install request failed"
                            )
                            val initRouter = intent.getStringExtra("init_router") ?: ""
                            launchClub(applicationContext, initRouter)
                        } else {
                            TLog.d(
                                TAG,
                                "forwardApiCallToNewInstallRequest process install request successfully"
                            )
                        }
                    } else {
                        TLog.d(TAG, "universalWidgetInstallEnable is false")
                        LegacyWidgetInstaller.install(applicationContext, intent)
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    TLog.e(TAG, "ACTION_REQ_INSTALL_WIDGET", e)
                    CrashLogger.reportException("ACTION_REQ_INSTALL_WIDGET",e)
                }
            }

            //游戏生命周期回调
            "game_activity_lifecycle" -> {
                try {
                    // Exceptions from the lifecycle dispatch are only printed, not reported.
                    GameLifecycleHandler.dispatch(applicationContext, intent)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            //游戏启动 关闭小窗
            "game_start" -> {
                // Here "init_router" is read as a boolean, defaulting to false, and it decides
                // whether the small window is closed.
                val closeInRouter = intent.getBooleanExtra("init_router", false)
                handleGameStart(applicationContext, closeInRouter)

                // The stored flag defaults to true, so downloads stop on game start unless
                // "stopDownloadWhenGameStart" was saved as false.
                if (MMKVUtil.decodeBool("stopDownloadWhenGameStart", true)) {
                    AssetsLoader.getInstance().stopDownloadWhenGameStart()
                }
            }

            //退登
            "logout" -> {
                handleGameLogout(applicationContext)
            }

            "isolate_proc_test" -> {
                // Only the "separate_proc_switch" sub-command writes a flag. A missing key is
                // stored under an empty-string key, and a missing value as false.
                if (intent.getStringExtra("cmd") == "separate_proc_switch") {
                    val key = intent.getStringExtra("key") ?: ""
                    val now = intent.getBooleanExtra("value", false)
                    BoolConfigReader.setFlag(applicationContext, key, now)
                    TLog.i(TAG, "ISOLATE_PROC_TEST setFlag: $key-> $now")
                }
            }

            "demo_pin_widget" -> {
                // Runs only when UserMgr.env is 0. The widget is installed only on API 26 (O) and
                // above, and the lookup and log still run below that.
                if (UserMgr.getInstance().env == 0) {
                    //示例代码
                    val type = intent.getIntExtra("game_req_widget_type", 0)
                    val cls = AppWidgetHelper.getWidgetClass(type)
                    TLog.i(TAG, "pinAppWidget: $type->$cls")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        WidgetInstallHelper.install(applicationContext, cls, type)
                    }
                }
            }

            "sns.action.CLOSE_PIP" -> {
                //关闭小窗
                closeVideoWindow(applicationContext)
            }

            "stop_service" -> {
                // Stopping the service on request is limited to env 0.
                if (UserMgr.getInstance().env == 0) {
                    Log.d(TAG, "stop service:${Process.myPid()}")
                    stopSelf()
                }
            }

            "self_kill" -> {
                // Killing its own process is limited to env 0. It ends everything in this process,
                // not just the service.
                if (UserMgr.getInstance().env == 0) {
                    Log.d(TAG, "kill process:${Process.myPid()}")
                    Process.killProcess(Process.myPid())
                }
            }

            "report_push_token" -> {
                try {
                    // A missing token is passed on as an empty string, and failures are logged and
                    // reported under "ACTION_REPORT_PUSH_TOKEN".
                    val pushToken = intent.getStringExtra("push_token") ?: ""
                    PushTokenMgr.reportPushToken(applicationContext, pushToken)
                } catch (e: Throwable) {
                    TLog.e(TAG, "report_push_token err", e)
                    CrashLogger.reportException("ACTION_REPORT_PUSH_TOKEN",e)
                }
            }

            else -> {
            }
        }
    }

    /**
     * 处理游戏登出
     * */
    private fun handleGameLogout(context: Context) {
        // Clears the stored game info by saving an empty string, then reports a "game_logout"
        // event with the current openid. A throw from either step is only logged.
        try {
            Log.e(TAG, "handleGameLogout  ")
            AuthUtil.saveGameInfo(context, "")
            ReportUtil.reportEvent(
                "customPerf",
                hashMapOf("name" to "game_logout", "openid" to UserMgr.getInstance().openid)
            )
        } catch (e: Throwable) {
            Log.e(TAG, "handleGameLogout stopSelf: e=$e")
        }
    }

    /**
     * 处理游戏启动
     * */
    private fun handleGameStart(context: Context, needCloseWindow: Boolean) {
        // Only closes the window when the caller asked for it, and that close is itself skipped
        // outside the plugin process.
        if (needCloseWindow) {
            //关闭小窗
            closeVideoWindow(context = context)
        }
    }

    private fun launchClub(context: Context, initRouter: String) {
        try {
            val userMgr = UserMgr.getInstance()
            // UserMgr must be initialised with the router first, because the ticket, scene, path,
            // openid and timestamp read below come from that state.
            userMgr.init(initRouter)

            val map = hashMapOf<String, String>(
                "ticket" to if (userMgr.hasTicket) "1" else "0",
                "game_scene" to userMgr.gameScene,
                "path" to userMgr.getPath(),
            )
            // The "launch_sdk_start" event is sent only when the LAUNCH_SDK_START switch is on.
            // Its desc is the three-field map serialised to JSON.
            if (PBConfigMgr.getInstance()
                    .isSwitchOn(SwitchBit.LAUNCH_SDK_START)
            ) {
                ReportUtil.reportEvent(
                    "ei", hashMapOf(
                        "name" to "launch_sdk_start",
                        "openid" to userMgr.openid,
                        "desc" to Gson().toJson(map).toString(),
                        "duration" to "${System.currentTimeMillis() - userMgr.timestamp}",
                        "type" to if (userMgr.useCachedTicket) "1" else "0",
                    )
                )
            }

            // When EngineLoader is ready, the page is opened only from the load callback, with the
            // loaded AssetsInfo. Otherwise it opens at once with null info.
            if (EngineLoader.isReady) {
                ensureAndLaunch(context, object : LoadCallback {
                    override fun onResult(code: Int, msg: String?, info: AssetsInfo?) {
                        // Success requires both code 0 and non-null info. A code 0 with null info
                        // is still reported as "launch_sdk_failed".
                        if (code == 0 && info != null) {
                            //准备发射
                            gameManager?.prepareLaunch()
                            //跳转
                            CyrirenSDK.launchFlutterPage(initRouter, context, info)
                        } else {
                            ReportUtil.reportEvent(
                                "ei", hashMapOf(
                                    "name" to "launch_sdk_failed",
                                    "duration" to "${System.currentTimeMillis() - UserMgr.getInstance().timestamp}"
                                )
                            )
                            TLog.e("CyrirenSDK", "launchSdk failed: $code $msg")
                        }
                    }
                })
            } else {
                //准备发射
                gameManager?.prepareLaunch()
                CyrirenSDK.launchFlutterPage(initRouter, context, null)
            }
        } catch (e: Throwable) {
            // Any throw during launch is reported twice, as a "launch_sdk_exception" event with
            // elapsed time and a crash report, and then only logged.
            ReportUtil.reportEvent(
                "ei", hashMapOf(
                    "name" to "launch_sdk_exception",
                    "duration" to "${System.currentTimeMillis() - UserMgr.getInstance().timestamp}",
                    "desc" to ReportUtil.toReportExceptionStr(e)
                )
            )
            CrashLogger.reportException("launchClub",e)
            Log.e("CyrirenSDK", "startActivity: e=$e")
        }
    }

    /**
     * Every bind receives the same binder instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        TLog.i(TAG, "flutterMain onBind ")
        return binder
    }


    override fun onCreate() {
        super.onCreate()
        try {
            TLog.i(TAG, "onCreate ")
            // The interceptor is created and started before anything else, because onStartCommand
            // passes it to GameSessionManager and handleCmd consults it. A failure here is only
            // logged.
            interceptor = createInterceptor()
            interceptor!!.start()

            // WebView preloading defaults to on unless the "pre_init_webview" config is false.
            if (PBConfigMgr.getInstance().optBool("pre_init_webview", true)) {
                WebViewPreloader.preload(this)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "onCreate error: $e")
        }
    }



    override fun onDestroy() {
        try {
            super.onDestroy()
            // Releases the game manager after the framework teardown call. Any throw is logged
            // rather than propagated.
            gameManager?.release()
            TLog.i(TAG, "onDestroy")
        } catch (e: Throwable) {
            Log.e(TAG, "onDestroy error: $e")
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Log.i(TAG, "onLowMemory")
    }

    @SuppressWarnings("all")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // The manager is created before handleCmd, since most handlers call into it. Any throw
            // from creation or handling is reported and does not affect the return value.
            super.onStartCommand(intent, flags, startId)
            // The GameSessionManager is built on the first start command and reused by later ones;
            // onDestroy releases it.
            if (gameManager == null) {
                gameManager = GameSessionManager(applicationContext, interceptor)
            }
            TLog.i(TAG, "flutterMain onStartCommand ${intent?.action}")
            handleCmd(intent)
        } catch (e: Throwable) {
            TLog.i(TAG, "error: $e")
            e.printStackTrace()
            CrashLogger.reportException("onStartCommand", e)
        }
        // Stickiness is read from storage on every start, after handling, so changing "new_sticky"
        // alters restart behaviour from the next start command on.
        val stickyFlag = MMKVUtil.decodeBool("new_sticky")
        Log.i(TAG, "onStartCommand stickyFlag: $stickyFlag pid:${Process.myPid()}")
        return if (stickyFlag) START_STICKY else START_NOT_STICKY
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.i(TAG, "onTrimMemory:$level")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        TLog.i(TAG, "onUnbind ")
        // Returning true makes Android call onRebind when a client binds again after all clients
        // had unbound.
        return true
    }

    inner class ServiceBinder : Binder()

    companion object {
        /**
         * 绑定自己
         * */
        fun bindCyrirenService(context: Context) {
            try {
                val intent = Intent(context, CyrirenBGService::class.java)
                // Restricting the intent to this app's own package keeps the bind inside the
                // application.
                intent.setPackage(context.packageName)
                // A stored "new_bind_flag" of true binds with BIND_IMPORTANT alone. Otherwise
                // BIND_AUTO_CREATE is used.
                val bindFlag = if (MMKVUtil.decodeBool("new_bind_flag")) {
                    Context.BIND_IMPORTANT
                } else {
                    Context.BIND_AUTO_CREATE
                }
                Log.d(
                    TAG,
                    "bind flag:${bindFlag} gameThread(pid): ${Process.myPid()}"
                )
                // All binds share the single companion connection, so unbindCyrirenService releases
                // whichever bind used that connection.
                context.bindService(intent, connection, bindFlag)
            } catch (e: Throwable) {
                Log.e(TAG, "bindCyrirenService: e=$e")
                CrashLogger.reportException(TAG, e)
            }
        }

        fun unbindCyrirenService(context: Context) {
            try {
                // unbindService throws when this connection is not currently bound. That exception
                // is only logged here.
                context.unbindService(connection)
            } catch (e: Throwable) {
                Log.e(TAG, "bindCyrirenService: e=$e")
            }
        }

        /**
         * A single shared instance that only logs connect and disconnect events, so callers get no
         * binder reference back.
         */
        private val connection: ServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                TLog.i(
                    TAG,
                    "onServiceConnected: className=" + className + " service=" + service + " threadId=" + Thread.currentThread().id
                )
            }

            override fun onServiceDisconnected(className: ComponentName) {
                TLog.i(TAG, "onServiceDisconnected ")
            }
        }



        /**
         * Delegates to EngineLoader.load with isForce defaulting to false. If load throws, the
         * error is only logged and the callback is not invoked from here.
         */
        fun ensureAndLaunch(context: Context, resLoad: LoadCallback, isForce: Boolean? = false) {
            try {
                EngineLoader.load(context, resLoad, isForce)
            } catch (e: Throwable) {
                Log.e(TAG, "ensureAndLaunch error: $e")
            }
        }
    }
}
