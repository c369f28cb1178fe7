/*
 * Turns calls and JSON commands from the host game into Intents for CyrirenBGService, or starts
 * the Flutter activity directly. Its Java-facing methods carry @JvmStatic and, in most cases,
 * @Keep. event() parses a command, dispatches on its "action" string, and most branches build an
 * Intent with a matching action and extras, then call startService. Routes sent to the service go
 * through buildLaunchUrl, appendGameParams or both, which add device, widget, timestamp, game
 * id/key and notch query parameters. Most methods catch Throwable and log it, so failures rarely
 * reach the caller. Some paths bind to the service before starting it.
 */
package com.alletia.flutter

import android.app.Activity
import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.text.TextUtils
import android.util.Log
import androidx.annotation.Keep
import com.alletia.common.log.TLog
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.FlutterEngineHolder
import com.alletia.flutter.im.CyrirenBGService
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.im.WidgetPushForwarder
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.iswitch.SwitchBit
import com.alletia.cyriren.utils.report.ReportUtil
import notch.NotchHelper
import io.flutter.embedding.android.FlutterActivity
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject
import flags.BoolConfigReader

/**
 * Holds no state of its own; the shared state written here is SNSFlutterActivity.initQuery and the
 * route given to UserMgr.init.
 */
object CyrirenSDK {

    /**
     * Returns whatever AppWidgetHelper.getInstalledWidgetTypes reports, or 0 when any step throws,
     * so a result of 0 covers both "no widgets" and failure.
     */
    @JvmStatic
    @Keep
    fun getInstalledWidgetType(context: Context): Int {
        try {
            // A boolean flag from BoolConfigReader decides whether MMKV is initialized in the game
            // process before the widget query runs.
            if (BoolConfigReader.readBoolean(context, "game_init_mmkv")) {
                MMKVUtil.init(context)
                Log.i(TAG, "init mmkv in game process")
            } else {
                Log.i(TAG, "not init mmkv in game process")
            }
            return AppWidgetHelper.getInstalledWidgetTypes(context)
        } catch (e: Throwable) {
            Log.e(TAG, "getInstalledWidgetType", e)
        }
        return 0
    }

    /**
     * Binds to the background service first, then starts it with action launch_club and a route
     * built by buildLaunchUrl. context is force-unwrapped, so a null context throws; the catch
     * below logs that and nothing is launched. event() reaches this method with the command's
     * authInfo as initRouter.
     */
    @JvmStatic
    @Keep
    fun launchClub(context: Context?, initRouter: String?) {
        try {
            Log.i(TAG, "cyriren launchClub ")
            // The route is logged in full only when it contains "env=0".
            if (initRouter != null && initRouter.contains("env=0")) {
                Log.i(TAG, "launchClub initRouter:$initRouter")
            }
            CyrirenBGService.bindCyrirenService(context!!.applicationContext)
            val router = buildLaunchUrl(initRouter, context)
            val intent = Intent(context, CyrirenBGService::class.java)
            intent.putExtra("init_router", router)
            intent.action = "launch_club"
            context.startService(intent)
        } catch (e: Throwable) {
            TLog.e(TAG, "launchClub err", e)
        }
    }

    /**
     * With a cached engine the Intent targets the engine id "FlutterEngine" and carries no initial
     * route; the route is handed to FlutterEngineHolder.preload instead. Without a cache, a new
     * engine starts directly at initialRoute.
     */
    @JvmStatic
    fun launchFlutterPage(initialRoute: String, context: Context, info: AssetsInfo?) {
        val intent: Intent
        val useCache = FlutterEngineHolder.isEngineCached()
        if (useCache) {
            intent =
                FlutterActivity.CachedEngineIntentBuilder(SNSFlutterActivity::class.java, "FlutterEngine")
                    .build(context)
        } else {
            intent = FlutterActivity.NewEngineIntentBuilder(SNSFlutterActivity::class.java).initialRoute(initialRoute).build(context)
        }
        // Only non-empty routes starting with "/" get is_override_transition set to true.
        if (!TextUtils.isEmpty(initialRoute) && initialRoute.startsWith("/")) {
            intent.putExtra("is_override_transition", true)
        }
        val router = Uri.parse(initialRoute)
        // Stores the raw encoded query in a static field of SNSFlutterActivity. For example,
        // "/club?a=1&b=2" stores "a=1&b=2", and a route with no "?" stores null.
        SNSFlutterActivity.initQuery = router.getEncodedQuery()
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        if (context !is Activity) {
            // A non-Activity context requires FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // When the LAUNCH_SDK switch is on, reports the milliseconds elapsed since UserMgr's
        // timestamp as a launch_sdk event.
        if (PBConfigMgr.getInstance().isSwitchOn(SwitchBit.LAUNCH_SDK)) {
            val extra = HashMap<String?, String?>()
            extra["name"] = "launch_sdk"
            extra["duration"] =
                (System.currentTimeMillis() - UserMgr.getInstance().timestamp).toString()
            ReportUtil.reportEvent("ei", extra)
        }

        TLog.e("CyrirenSDK", "start SNSFlutterActivity " + info?.localAssetsPath)
        if (useCache) {
            // If preload throws, the same Intent is still started from the catch, so the page
            // opens even without a warmed engine.
            try {
                FlutterEngineHolder.preload(initialRoute)
                context.startActivity(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
                TLog.e("CyrirenSDK", e.message.toString(), e)
                context.startActivity(intent)
            }
        } else {
            context.startActivity(intent)
        }
    }

    /**
     * Joins the route and SNSFlutterActivity.sdkKey with "&". For example, "/a?x=1" becomes
     * "/a?x=1&" followed by sdkKey, and a null route becomes "null&" followed by sdkKey. The
     * joined route initializes UserMgr before the service is ensured and the launch callback is
     * handed over.
     */
    fun launchSdkPage(context: Context, route: String?) {
        try {
            var routeWithSdkKey =
                String.format("%s&%s", route, SNSFlutterActivity.sdkKey)
            UserMgr.getInstance().init(routeWithSdkKey)
            CyrirenBGService.ensureAndLaunch(context, LaunchCallback(context, routeWithSdkKey))
        } catch (e: Throwable) {
            Log.e(TAG, "launchSdkPage e:$e")
        }
    }


    /**
     * Asks the service to pin a widget of widgetType, passing the route through buildLaunchUrl.
     * Only the startService call is guarded here.
     */
    @JvmStatic
    @Keep
    fun requestInstallWidget(context: Context, widgetType: Int, url: String?) {
        val intent: Intent = Intent(context, CyrirenBGService::class.java)
        intent.setAction("pin_widget_request")
        intent.putExtra("game_req_widget_type", widgetType)
        intent.putExtra("init_router", buildLaunchUrl(url, context))
        try {
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    /**
     * Wraps the lifecycle name and the Intent's data string into a game_activity_lifecycle command
     * and sends it through event(). A null Intent or missing data becomes an empty "uri".
     */
    @JvmStatic
    @Keep
    fun sendLifeCycleEvent(context: Context, name: String?, intent: Intent?) {
        try {
            val json = JSONObject()
            json.put("action", "game_activity_lifecycle")
            json.put("name", name)
            json.put("uri", intent?.dataString ?: "")
            event(context, json.toString())
        } catch (t: Throwable) {
            Log.e("GameActivity", "", t)
        }
    }


    /**
     * The inner catch covers startService failures, such as the IllegalStateException Android 8
     * and later throws for background service starts. The outer catch covers building the route.
     */
    private fun notifyAuthInfoChange(context: Context, authInfo: String) {
        try {
            val intent: Intent = Intent(context, CyrirenBGService::class.java)
            intent.setAction("auth_info_change")
            intent.putExtra("init_router", appendGameParams(context, authInfo))
            try {
                context.startService(intent)
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "authInfoChange error: $e")
        }
    }

    /**
     * Same pattern as notifyAuthInfoChange, with the lobby url attached unchanged under "url".
     */
    private fun notifyEnterGameLobby(context: Context, authInfo: String, url: String?) {
        try {
            val intent: Intent = Intent(context, CyrirenBGService::class.java)
            intent.setAction("enter_game_lobby")
            intent.putExtra("init_router", appendGameParams(context, authInfo))
            intent.putExtra("url", url)
            try {
                context.startService(intent)
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "enterGameLobby error: $e")
        }
    }

    /**
     * Dispatch on "action" is case-sensitive, except for the three WoWMap actions at the end;
     * unknown actions are ignored. A missing "action" key throws a JSONException, which the outer
     * catch logs together with the whole command. Most branches read optional fields, so missing
     * values become "" or false. widget_launch_game and demo_pin_widget use getString/getInt, so a
     * missing field aborts that branch.
     */
    @JvmStatic
    @Keep
    fun event(context: Context, cmdJson: String) {
        try {
            val json = JSONObject(cmdJson)
            val action = json.getString("action")
            TLog.i(TAG, "event action=$action")
            if ("game_start" == action) {
                TLog.i(TAG, "game_start status=" + json.optBoolean("status"))
                sendGameStart(context, json.optBoolean("status"))
            } else if ("logout" == action) {
                sendLogout(context)
            } else if ("toggle_live_entry" == action) {
                val authInfo = json.optString("authInfo")
                sendLiveStatusQuery(context, authInfo, json.optBoolean("status"))
            } else if ("toggle_danmu" == action) {
                val authInfo = json.optString("authInfo")
                sendDanmuToggle(context, authInfo, json.optBoolean("status"))
            } else if ("game_activity_lifecycle" == action) {
                // The entire original command JSON is forwarded under "extra". Binding happens
                // only when the remote config lifecycle_bindservice is true; it defaults to false.
                val intent: Intent = Intent(context, CyrirenBGService::class.java)
                intent.putExtra("extra", cmdJson)
                intent.setAction("game_activity_lifecycle")
                try {
                    context.startService(intent)
                } catch (e: Throwable) {
                    Log.e(TAG, "", e)
                }
                if (PBConfigMgr.getInstance().optBool("lifecycle_bindservice", false)) {
                    CyrirenBGService.bindCyrirenService(context)
                }
            } else if ("auth_info_change" == action) {
                val authInfo = json.optString("authInfo")
                notifyAuthInfoChange(context, authInfo)
            } else if ("enter_game_lobby" == action) {
                val authInfo = json.optString("authInfo")
                val url = json.optString("url")
                // Binds before starting, so the service connection exists when the lobby notice
                // arrives.
                CyrirenBGService.bindCyrirenService(context.applicationContext)
                notifyEnterGameLobby(context, authInfo, url)
            } else if ("launch_club" == action) {
                // The command's authInfo is used as the launch route.
                val authInfo = json.optString("authInfo")
                launchClub(context, authInfo)
            } else if ("self_kill" == action) {
                val intent: Intent = Intent(context, CyrirenBGService::class.java)
                intent.action = "self_kill"
                try {
                    context.startService(intent)
                } catch (e: Throwable) {
                    Log.e(TAG, "", e)
                }

            } else if ("stop_service" == action) {
                val intent: Intent = Intent(context, CyrirenBGService::class.java)
                intent.setAction("stop_service")
                try {
                    context.startService(intent)
                } catch (e: Throwable) {
                    Log.e(TAG, "", e)
                }
            } else if ("widget_launch_game" == action) {
                val intent: Intent = Intent(context, CyrirenBGService::class.java)
                intent.setAction("widget_launch_game")
                val url: String = json.getString("url")
                intent.putExtra("url", url)
                try {
                    context.startService(intent)
                } catch (e: Throwable) {
                    Log.e(TAG, "", e)
                }
            } else if ("demo_pin_widget" == action) {
                val intent: Intent = Intent(context, CyrirenBGService::class.java)
                intent.setAction("demo_pin_widget")
                intent.putExtra("game_req_widget_type", json.getInt("game_req_widget_type"))
                try {
                    context.startService(intent)
                } catch (e: Throwable) {
                    Log.e(TAG, "", e)
                }
            } else if ("report_push_token" == action) {
                // Accepts the token in either shape: {"data":{"token":"t"}} and {"data":"t"} both
                // yield "t". With no data at all the token is "", and it is still sent.
                try {
                    val tokenData = json.optJSONObject("data")
                    val tokenStr = if (tokenData != null) {
                        tokenData.optString("token", "")
                    } else {
                        json.optString("data", "")
                    }
                    val intent = Intent(context, CyrirenBGService::class.java)
                    intent.setAction("report_push_token")
                    intent.putExtra("push_token", tokenStr)
                    context.startService(intent)
                } catch (t: Throwable) {
                    Log.e(TAG, "report_push_token startService err", t)
                }
            } else if ("widget_push" == action) {
                // Copies only non-null, non-empty values, converting non-string values to their
                // string form. For example, {"a":"1","b":null,"c":""} forwards {a=1}. A missing or
                // fully emptied object is dropped before anything is forwarded.
                val dataJson = json.optJSONObject("data")
                if (dataJson == null) {
                    TLog.w(TAG, "widget_push: data null, drop")
                    return
                }
                try {
                    val fields = HashMap<String, String>()
                    val keys = dataJson.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        if (dataJson.isNull(key)) continue
                        val value = dataJson.optString(key, "")
                        if (value.isEmpty()) continue
                        fields[key] = value
                    }
                    if (fields.isEmpty()) {
                        TLog.w(TAG, "widget_push: empty data, drop")
                        return
                    }
                    WidgetPushForwarder.forward(context, fields)
                } catch (t: Throwable) {
                    Log.e(TAG, "widget_push forward err", t)
                }
            } else if ("DownloadWoWMapRtn".equals(action, ignoreCase = true) ||
                       "PauseWoWMapRtn".equals(action, ignoreCase = true) ||
                       "GetWoWMapStatusRtn".equals(action, ignoreCase = true)) {
                SNSFlutterActivity.handleWoWMapEvent(cmdJson)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "native received event with error: $cmdJson", t)
        }
    }

    /**
     * Only data URIs containing the substring "from=app_widget" are accepted. Such a URI re-enters
     * event() as widget_launch_game, so the url reaches the service. The check is a plain
     * substring match, not a parameter parse.
     */
    @JvmStatic
    @Keep
    fun handleWidgetLaunchEvent(context: Context, intent: Intent?) {
        try {
            val url = intent?.dataString
            if (url.isNullOrBlank()) {
                Log.e(TAG, "handleWidgetLaunchEvent launch from is null")
                return
            }
            if (!url.contains("from=app_widget")) {
                Log.i(TAG, "no appwidget launch, return")
                return
            }
            val json = JSONObject()
            json.put("action", "widget_launch_game")
            json.put("url", url)
            CyrirenSDK.event(context, json.toString())
        } catch (t: Throwable) {
            Log.e(TAG, "", t)
        }
    }

    /**
     * The boolean status travels under the "init_router" extra key, not under a status key.
     */
    fun sendGameStart(context: Context, params: Boolean) {
        try {
            val intent: Intent = Intent(context, CyrirenBGService::class.java)
            intent.putExtra("init_router", params)
            intent.setAction("game_start")
            try {
                context.startService(intent)
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "gameStart error: $e")
        }
    }

    /**
     * Unbinding runs before the logout start in the same try, so if unbinding throws, the logout
     * Intent is not sent.
     */
    fun sendLogout(context: Context) {
        try {
            val intent: Intent = Intent(context, CyrirenBGService::class.java)
            intent.setAction("logout")
            try {
                CyrirenBGService.unbindCyrirenService(context.applicationContext)
                context.startService(intent)
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "gameLogout error: $e")
        }
    }

    /**
     * Has no outer try, so an exception from appendGameParams propagates to event()'s catch.
     */
    private fun sendLiveStatusQuery(context: Context, authInfo: String, visible: Boolean) {
        val intent: Intent = Intent(context, CyrirenBGService::class.java)
        intent.putExtra("show_flag", visible)
        intent.putExtra("init_router", appendGameParams(context, authInfo))
        intent.setAction("query_live_status")
        try {
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    /**
     * A request to hide is dropped when no ":plugin" process is running; a request to show is
     * always sent.
     */
    private fun sendDanmuToggle(context: Context, authInfo: String, visible: Boolean) {
        if (!visible && !isInPluginProcess(context)) {
            Log.d(TAG, "closeVideoWindow club is not running")
            return
        }
        val intent: Intent = Intent(context, CyrirenBGService::class.java)
        intent.putExtra("show_flag", visible)
        intent.putExtra("init_router", appendGameParams(context, authInfo))
        intent.setAction("show_danmu_toggle")
        try {
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    /**
     * Reports the club launch and adds widget and device query parameters to the route.
     */
    fun buildLaunchUrl(params: String?, context: Context, testOpenMiniProgram: Boolean = false): String {
        // A null or empty route falls back to "/".
        var query = if (TextUtils.isEmpty(params)) "/" else params
        var widgetRegistrationResult = 0
        try {
            // The report reads the original params, not the fallback. If parsing or reporting
            // throws, the report is skipped but URL building still continues.
            val uri = Uri.parse(params)
            val openId = uri.getQueryParameter("openId")
            val gameScene = uri.getQueryParameter("game_scene")
            val modAndCmd = uri.path
            val desc = HashMap<String, String>()
            desc["game_scene"] = gameScene ?: "not_exist"
            desc["path"] = modAndCmd ?: "not_exist"
            // env comes from the possibly defaulted route and defaults to "1" when absent.
            val env = Uri.parse(query).getQueryParameter("env") ?: "1"
            val scence = uri.getQueryParameter("game_scene") ?: "not_set"
            TLog.i(TAG, "cyriren launchClub gameScene:$gameScene path:$modAndCmd")
            ReportUtil.tdmReportEventImpl(
                "ei",
                mapOf(
                    "openid" to (openId ?: "not_exist"),
                    "desc" to desc.toString(),
                    "name" to "launch_club",
                    "env" to env,
                    "scence" to scence,
                    "sdk_version" to UserMgr.getInstance().appVersion
                )
            )
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
        try {
            val uri = Uri.parse(query).buildUpon()
                .appendQueryParameter("widget", AppWidgetHelper.getInstalledWidgetTypes(context).toString())
                .appendQueryParameter("brand", Uri.encode(Build.BRAND))
                .appendQueryParameter("model", Uri.encode(Build.MODEL))
                .appendQueryParameter("sysLang", Uri.encode(Locale.getDefault().language))
                .appendQueryParameter("sdkInt", Build.VERSION.SDK_INT.toString())
            // widgetPin is added only on API 26 and above: 1 when the launcher supports pin
            // requests, otherwise 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                widgetRegistrationResult = if (!AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported()) 0 else 1
                uri.appendQueryParameter("widgetPin", widgetRegistrationResult.toString())
            }
            query = uri.build().toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
        // Every path ends in appendGameParams, so the game id, key and timestamp are always added.
        return appendGameParams(context, query!!)
    }

    /**
     * Scans running processes for one with this app's uid whose name ends in ":plugin". It returns
     * false when none matches or when the scan throws.
     */
    fun isInPluginProcess(context: Context): Boolean {
        try {
            val currentPid = Process.myUid()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (pi in am.runningAppProcesses) {
                if (pi.uid == currentPid && pi.processName.endsWith(":plugin")) {
                    return true
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "", t)
        }
        return false
    }

    /**
     * Appends platform, GCloud game id/key and notch width query parameters.
     */
    private fun appendGameParams(context: Context, gameParams: String): String {
        var params = gameParams
        var gameId: String? = ""
        var gameKey: String? = ""
        // Only an Activity context can supply a notch width; other contexts use 0, and notchWidth
        // is then omitted.
        val notchWidth: Int = if (context is Activity) NotchHelper.getNotchWidth(context) else 0
        try {
            val appInfo: ApplicationInfo =
                context.getPackageManager().getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val metaData: Bundle? = appInfo.metaData
            if (metaData != null) {
                // Bundle.getString returns the "" default when the value was stored as a
                // non-string type.
                gameId = appInfo.metaData.getString("GCloud.GCloud.GameId", "")
                try {
                    // Falls back to an integer id. For example, a metadata value 1234 stored as an
                    // int gives "" above and "1234" here, while a missing key gives "0".
                    if (TextUtils.isEmpty(gameId)) {
                        gameId = appInfo.metaData.getInt("GCloud.GCloud.GameId").toString()
                    }
                    gameKey = appInfo.metaData.getString("GCloud.GCloud.GameKey", "")
                } catch (t: Throwable) {
                    /* ignore */
                }
            }
        } catch (t: Throwable) {
            // metadata unavailable, keep empty id and key
        }
        val uri = Uri.parse(params).buildUpon()
        uri.appendQueryParameter("androidVersion", Build.VERSION.SDK_INT.toString())
        // ts is the current time in milliseconds, so repeated calls produce different URLs.
        uri.appendQueryParameter("ts", System.currentTimeMillis().toString())
        uri.appendQueryParameter("fbs", if (UserMgr.getInstance().fbsInited) "1" else "0")
        // An empty id or key is still appended, as "gcId=" or "gcKey=".
        uri.appendQueryParameter("gcId", gameId)
        uri.appendQueryParameter("gcKey", gameKey)
        if (notchWidth > 0) {
            uri.appendQueryParameter("notchWidth", notchWidth.toString())
        }
        params = uri.build().toString()

        return params
    }

    /**
     * Log tag used by most calls in this object; a few log sites pass their own literals.
     */
    const val TAG: String = "CyrirenSDK"
}
