/*
 * Builds the PendingIntents that widget views fire and binds them into RemoteViews: opening the
 * app with a deep-link URI, broadcasting a refresh to UserActionReceiver, or pinning a new widget.
 * It also looks up which widget providers and ids are installed. Open-game clicks flow from
 * bindOpenGameEvent or bindListView through getOpenGameIntent, getGameJumpUrl and getFinalJumpUri
 * into getOpenIntent. Pinning state lives in mutable singleton fields: pinAppWidget sets
 * isPinningAppWidget and type, and notifyAddWidgetResult reads them, reports the outcome and
 * clears the flag, so it must follow a pin request. A set of mappings converts between widget type
 * ordinals, Dart-side type ordinals and provider classes.
 */
package com.alletia.cyriren.appwidget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.WidgetCommonType.DartAppWidgetType
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.battle.CyrirenBattleWidget
import com.alletia.cyriren.appwidget.combine.CombineWidgetHelper
import com.alletia.cyriren.appwidget.commercial.CommercialWidget
import com.alletia.cyriren.appwidget.dialog.WidgetInstallingActivity
import com.alletia.cyriren.appwidget.friend.LargeListWidgetService
import com.alletia.cyriren.appwidget.friend.WidgetReply
import com.alletia.cyriren.appwidget.pk.CyrirenPopularVSWidget
import com.alletia.cyriren.appwidget.pk.PkInfoReqService
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.SnsInfoUriParser
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.ReportUtil
import adapter.MapTypeAdapter
import config.BoolConfigReader
import java.util.Collections
import java.util.Random

object AppWidgetHelper {
    const val TAG = "AppWidgetHelper"
    /**
     * REQ_CODE_REFRESH evaluates to 133338, and the list codes follow as 133339 and 133340.
     * Refresh and list callers add the widget id to these bases, so widget 42 refreshes with
     * request code 133380 and each widget keeps its own PendingIntent.
     */
    const val REQ_CODE_REFRESH = 133344 - 6
    const val REQ_CODE_LIST_CLICK = REQ_CODE_REFRESH + 1
    const val REQ_CODE_LIST_EMPTY_CLICK = REQ_CODE_LIST_CLICK + 1
    const val REQ_CODE_FRIEND_ACTIVITY = 133344
    const val REQ_CODE_FRIEND_WIDGET_OPEN_GAME = 133341
    const val REQ_CODE_NO_AUTH = 133343

    /**
     * Each widget type bit is a distinct power of two, so getInstalledWidgetTypes can OR them into
     * one mask and callers can test a type with a bitwise and. getWidgetTypeEnum returns exactly
     * one of these bits, or 0.
     */
    private const val BIT_WIDGET_TYPE_SMALL = 0b1
    const val BIT_WIDGET_TYPE_LARGE = 0b10
    private const val BIT_WIDGET_TYPE_PK = 0b1000
    const val BIT_WIDGET_TYPE_BATTLE = 0b10000
    const val BIT_WIDGET_TYPE_COMMERCIAL = 0b100000
    const val BIT_WIDGET_TYPE_LEISURE = 0b1000000

    /**
     * Ids of installed widgets seen so far. It is a synchronized set because addAppWidgetIds and
     * hasAddedWidget write to it, and entries only leave through removeAppWidgetIds.
     */
    val appWidgetIds: MutableSet<Int> = Collections.synchronizedSet(HashSet())

    val reqCodeMap = SparseIntArray(10)

    /**
     * Provider classes checked by the one-argument hasAddedWidget and by getInstalledWidgetTypes.
     * A new widget provider has to be added here and to the when in getInstalledWidgetTypes to be
     * detected by both.
     */
    private val widgetClasses: List<Class<out BaseAppWidget<*>>> = listOf(
        CyrirenAppSmallWidget::class.java,
        CyrirenAppLargeWidget::class.java,
        CyrirenPopularVSWidget::class.java,
        CyrirenBattleWidget::class.java,
        CommercialWidget::class.java,
    )

    /**
     * Receives ADDING when a pin request is accepted, and ADD_SUC or ADD_FAIL from
     * notifyAddWidgetResult; while it is null nobody is notified.
     */
    var addWidgetListener: AddWidgetListener? = null

    /**
     * Only read here, to report show_dialog as 1 or 0 with each add result.
     */
    var isShowingConfirmAddWidgetDialog = false
    /**
     * Set by pinAppWidget and cleared at the end of every notifyAddWidgetResult call; while it is
     * true, a successful result also shows the success toast.
     */
    var isPinningAppWidget = false
    /**
     * The widgetType passed to the last pinAppWidget call. notifyAddWidgetResult reports it, and
     * getWidgetTypeFromDartType falls back to it for unknown Dart types.
     */
    var type: Int = 0

    fun addAppWidgetIds(ids: IntArray) {
        appWidgetIds.addAll(ids.toSet())
    }

    fun removeAppWidgetIds(ids: IntArray) {
        appWidgetIds.removeAll(ids.toSet())
    }

    /**
     * Picks the click target from isPrimary and the scene: primary clicks go to primaryClickArea;
     * otherwise ACTIVITY uses activityClickArea and every other scene uses openGameClickArea. When
     * getOpenGameIntent returns null because the package has no launch intent, the views stay
     * unchanged and only a debug line is logged.
     */
    fun bindOpenGameEvent(
        context: Context,
        reqId: Int,
        isPrimary: Boolean,
        views: RemoteViews,
        openGameScene: OpenGameScene,
        data: BaseWidgetReply?,
        isFriendFinder: Boolean = false,
        reportMap: Map<String, String>? = null
    ) {
        val jumpPi =
            getOpenGameIntent(
                context,
                reqId,
                openGameScene,
                data,
                isFriendFinder,
                reportMap = reportMap
            )
        if (jumpPi != null) {
            if (isPrimary) {
                views.setOnClickPendingIntent(IdRes.primaryClickArea, jumpPi)
            } else {
                if (OpenGameScene.ACTIVITY == openGameScene) {
                    views.setOnClickPendingIntent(IdRes.activityClickArea, jumpPi)
                } else {
                    views.setOnClickPendingIntent(IdRes.openGameClickArea, jumpPi)
                }
            }
        } else {
            TLog.d(TAG, "queryGameIntent is null for pkg:${context.packageName}")
        }
    }

    /**
     * viewId must be a valid resource id, because its entry name is looked up for logging before
     * anything is bound, and an unknown id throws Resources.NotFoundException. The PendingIntent
     * launches this app with uri as its data.
     */
    fun bindOnOnClick(
        context: Context,
        remoteViews: RemoteViews,
        viewId: Int,
        reqCode: Int,
        uri: Uri?
    ) {
        val viewIdName = context.resources.getResourceEntryName(viewId)
        TLog.i(TAG, "bindOnOnClick for viewId:$viewIdName reqCode:$reqCode uri:$uri")
        val jumpPI = getOpenIntent(context, reqCode, uri)
        if (jumpPI != null) {
            remoteViews.setOnClickPendingIntent(viewId, jumpPI)
        } else {
            TLog.e(TAG, "bindOnOnClick jumpPI is null for viewId:$viewIdName reqCode:$reqCode uri:$uri")
        }
    }

    /**
     * Chooses the spinner and the idle icon from the provider class of widgetId. The large friend
     * widget gets large drawables, and the small friend and battle widgets get small ones. The PK
     * widget gets small ones when its stored config is missing or starts with FOR_POPULARITY_PK,
     * and large ones otherwise. It returns without touching the views when the widget has no
     * provider info, and it swallows any error.
     */
    private fun showRefreshStatus(context: Context, views: RemoteViews, isLoading: Boolean, widgetId: Int) {
        try {
            val widgetInfo = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)
            val componentName = widgetInfo?.provider
            TLog.d(TAG, "showRefreshStatus loading:$isLoading ${componentName?.className}")
            if (componentName == null) {
                TLog.e(TAG, "get providerInfo for $widgetId is null, return")
                return
            }
            var spinProgress: Int
            var negImageResId: Int
            when {
                componentName.className == CyrirenAppLargeWidget::class.java.name -> {
                    spinProgress = Drawable2.largeSpinProgress
                    negImageResId = Drawable2.largeRefreshIcon
                }

                componentName.className == CyrirenAppSmallWidget::class.java.name || componentName.className == CyrirenBattleWidget::class.java.name -> {
                    spinProgress = Drawable2.smallSpinProgress
                    negImageResId = Drawable2.smallRefreshIcon
                }

                componentName.className == CyrirenPopularVSWidget::class.java.name -> {
                    val config = PkInfoReqService.getPKPlayerInfo(widgetId)
                    if (config.isNullOrEmpty() || config[0] == "FOR_POPULARITY_PK") {
                        spinProgress = Drawable2.smallSpinProgress
                        negImageResId = Drawable2.smallRefreshIcon
                    } else {
                        spinProgress = Drawable2.largeSpinProgress
                        negImageResId = Drawable2.largeRefreshIcon
                    }
                }

                else -> {
                    spinProgress = Drawable2.smallSpinProgress
                    negImageResId = Drawable2.largeRefreshIcon
                }
            }
            views.setViewVisibility(IdRes.refreshIcon, View.VISIBLE)
            TLog.d(
                TAG,
                "showRefreshStatus isLoading:$isLoading, spinProgress:${context.resources.getResourceEntryName(spinProgress)}"
            )
            // While loading, only the icon image swaps to the spinner. When loading ends,
            // removeAllViews must come before addView, otherwise the spinner layout would be
            // appended to whatever the container already holds.
            if (isLoading) {
                views.setImageViewResource(IdRes.refreshIcon, spinProgress)
            } else {
                val spinProgressViews = RemoteViews(context.packageName, LayoutIds.spinProgressLayout)
                views.removeAllViews(IdRes.refreshContainer)
                views.addView(IdRes.refreshContainer, spinProgressViews)
                views.setImageViewResource(IdRes.refreshIcon, negImageResId)
            }
        } catch (th: Throwable) {
            TLog.e(TAG, "", th)
            th.printStackTrace()
        }
    }

    /**
     * Builds the broadcast sent to UserActionReceiver when the user taps refresh. It is wired to
     * netErrorRefresh on a network error and to refreshContainer otherwise. The extras carry
     * from=manual, the widget id and an extra JSON such as {"origin":"net_error"}. The request
     * code is REQ_CODE_REFRESH plus widgetId, and FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent with that code so the new extras take effect.
     */
    internal fun bindRefreshEvent(
        context: Context,
        widgetId: Int,
        views: RemoteViews,
        widgetType: WidgetInternalType,
        isNetError: Boolean,
        isLoading: Boolean
    ) {
        val refreshIntent = getRefreshIntent(context, widgetType)
        refreshIntent.putExtra("from", "manual")
        refreshIntent.putExtra("widgetId", widgetId)
        val mapParam: MutableMap<String, String> = mutableMapOf()
        val viewId: Int
        if (isNetError) {
            viewId = IdRes.netErrorRefresh
            mapParam["origin"] = "net_error"
        } else {
            viewId = IdRes.refreshContainer
            mapParam["origin"] = "normal"
        }
        refreshIntent.putExtra("extra", Gson().toJson(mapParam))
        refreshIntent.putExtra("widget_type_ordinal", widgetType.ordinal)
        if (WidgetConfigMgr.optBool("foreground_broadcast", false)) {
            refreshIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val refreshPI = PendingIntent.getBroadcast(
            context,
            REQ_CODE_REFRESH + widgetId,
            refreshIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // showRefreshStatus runs before the click binding. While loading, the click handler is
        // cleared, so repeated taps send no further refresh until the next bind passes isLoading
        // false.
        showRefreshStatus(context, views, isLoading, widgetId)
        if (isLoading) {
            views.setOnClickPendingIntent(viewId, null)
        } else {
            views.setOnClickPendingIntent(viewId, refreshPI)
        }
    }

    /**
     * partiallyUpdateAppWidget merges these actions into the views the host already has, whereas
     * updateAppWidget replaces the whole view. The config key chooses which, defaulting to
     * partial.
     */
    fun customUpdateWidget(context: Context, widgetId: Int, remoteView: RemoteViews) {
        if (WidgetConfigMgr.optBool("partial_update_friend_widget_bg", true)) {
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, remoteView)
        } else {
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, remoteView)
        }
    }

    /**
     * Fills a widget's friend list through LargeListWidgetService, passing the list as JSON in the
     * service intent, and sets the online count text and the click templates. With no friends, the
     * empty view is shown and opens the app in the FRIEND_LIST scene; otherwise it is hidden.
     * Errors are logged and swallowed, and the TLog sync in finally runs either way.
     */
    @SuppressLint("DefaultLocale")
    fun bindListView(
        context: Context,
        views: RemoteViews,
        appWidgetId: Int,
        response: WidgetReply
    ) {
        try {
            val remoteIntent = Intent(context, LargeListWidgetService::class.java)
            remoteIntent.putExtra("widgetId", appWidgetId)

            val friends = response.friends?.list
            val isRefreshFlag = WidgetConfigMgr.optBool("friends_refresh_flag", true)
            if (friends.isNullOrEmpty()) {
                views.setViewVisibility(IdRes.emptyView, View.VISIBLE)
                views.setTextColor(
                    IdRes.emptyText,
                    context.resources.getColor(AppWidgetColorRes.emptyTextColor)
                )
                val emptyJumpPI =
                    getOpenGameIntent(
                        context,
                        REQ_CODE_LIST_EMPTY_CLICK + appWidgetId,
                        OpenGameScene.FRIEND_LIST,
                        response,
                        false,
                        false
                    )
                views.setOnClickPendingIntent(IdRes.emptyView, emptyJumpPI)
            } else {
                views.setViewVisibility(IdRes.emptyView, View.GONE)
                // Each friend gets a random refreshFlag in 0..999, so the serialized JSON, and
                // thus the intent data below, differs between binds even when the list is
                // unchanged.
                if (isRefreshFlag) {
                    val random = Random()
                    friends.forEach {
                        it.refreshFlag = random.nextInt(1000)
                    }
                }
            }
            if (isRefreshFlag) {
                remoteIntent.putExtra("ts", System.currentTimeMillis()) // send a different intent to force adapter refresh
            }
            var onlineText = String.format(" %d", response.friends?.onlineFriends ?: 0)
            // When the user env is 0, the text also gets the last successful request time of this
            // TYPE_FRIEND_4x2 widget. For example, " 3" becomes " 3 " followed by
            // DateFormatter.timeOnly of that time.
            if (UserMgr.instance.env == 0) {
                val type = WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
                val appendTime = WidgetAlarmMgr.getLastSucReqTime(type, appWidgetId)
                onlineText = onlineText + " " + DateFormatter.timeOnly(
                    appendTime
                )
            }
            views.setTextViewText(IdRes.onlineCountText, onlineText)
            val json = Gson().toJson(friends)
            remoteIntent.putExtra("appWidgetId", appWidgetId)
            remoteIntent.putExtra("friend_list_data", json)
            // Intent equality for remote adapters ignores extras, so putting the whole serialized
            // intent, including ts and the friend JSON, into the data is what makes a changed
            // payload count as a new intent. small_widget is added after serialization, so it is
            // not part of the data URI.
            val intentData = remoteIntent.toUri(Intent.URI_INTENT_SCHEME)
            // make the intent unique per widget and payload
            remoteIntent.data = Uri.parse(intentData)
            if (UserMgr.instance.env == 0) {
                TLog.i(TAG, "listintent data :${remoteIntent.data}")
            }
            remoteIntent.putExtra("small_widget", false) // 添加标记，判断是2*2还是4*2
            views.setRemoteAdapter(IdRes.friendList, remoteIntent)
            // Here we setup the a pending intent template. Individuals items of a collection
            // cannot setup their own pending intents, instead, the collection as a whole can
            // setup a pending intent template, and the individual items can set a fillInIntent
            // to create unique before on an item to item basis.
            val listRequestCode = REQ_CODE_LIST_CLICK + appWidgetId
            TLog.d(
                TAG,
                "bind List for widgetId:$appWidgetId openReqCode: $listRequestCode friendsList:${friends?.size} url:${response.friends?.jump}"
            )
            // The template is created mutable because each row supplies a fill-in intent that the
            // system merges into it. On Android 12 and later, a FLAG_IMMUTABLE PendingIntent would
            // not accept that merge.
            val listPI = getOpenGameIntent(
                context,
                listRequestCode,
                OpenGameScene.FRIEND_LIST,
                response,
                false,
                true
            )
            views.setPendingIntentTemplate(IdRes.friendList, listPI)
            // notifyAppWidgetViewDataChanged makes the list adapter reload its data; the config
            // switch defaults to on.
            if (WidgetConfigMgr.optBool("force_update_app_widget", true)) {
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(
                    appWidgetId,
                    IdRes.friendList
                )
            }
        } catch (th: Throwable) {
            TLog.e(TAG, "", th)
        } finally {
            try {
                WidgetConfigMgr.syncTLogIfConfig()
            } catch (th2: Throwable) {
                th2.printStackTrace()
            }
        }
    }

    /**
     * Broadcast to UserActionReceiver with the refresh_data action and the widget type ordinal,
     * which getWidgetType turns back into a WidgetInternalType. Callers add their own extras, such
     * as from and widgetId.
     */
    fun getRefreshIntent(
        context: Context,
        widgetType: WidgetInternalType
    ): Intent {
        val refreshIntent = Intent(context, UserActionReceiver::class.java)
        refreshIntent.action = "com.alletia.cyriren.refresh_data"
        refreshIntent.putExtra("widget_type_ordinal", widgetType.ordinal)
        return refreshIntent
    }

    /**
     * Returns the ids of the installed widgets of [clazz], or null if none is installed.
     */
    fun getWidgetId(
        context: Context,
        clazz: Class<out AppWidgetProvider>
    ): IntArray? {
        val componentName = ComponentName(context, clazz)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
        // An empty array is turned into null, so callers can use ?. to skip the no-widget case.
        if (appWidgetIds.isEmpty()) {
            return null
        }
        return appWidgetIds
    }

    /**
     * Returns the first installed id of clazz, or null when none is installed; any further
     * instances of the same provider are ignored.
     */
    fun getPartialWidgetId(
        context: Context,
        clazz: Class<out AppWidgetProvider>
    ): Int? {
        val appWidgetIds = getWidgetId(context, clazz)
        return appWidgetIds?.first()
    }

    /**
     * Returns the first id of the large and of the small friend widget, if installed.
     */
    fun getFriendPartialWidgetIds(context: Context): IntArray {
        val largeWidgetIds = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, CyrirenAppLargeWidget::class.java))
        val smallWidgetIds = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, CyrirenAppSmallWidget::class.java))
        // The result holds at most two ids, large first: large [5, 9] and small [] give [5].
        val validAppWidgetIds = mutableListOf<Int>()
        if (largeWidgetIds.isNotEmpty()) {
            validAppWidgetIds.add(largeWidgetIds.first())
        }
        if (smallWidgetIds.isNotEmpty()) {
            validAppWidgetIds.add(smallWidgetIds.first())
        }
        return validAppWidgetIds.toIntArray()
    }

    /**
     * Every id of the PK provider, possibly an empty array, unlike getWidgetId, which returns null
     * when there are none.
     */
    fun getPkWidgetIds(context: Context): IntArray {
        val widgetIds = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, CyrirenPopularVSWidget::class.java))
        return widgetIds
    }

    /**
     * Returns all ids of the provider that owns widgetId, widgetId included. It returns an empty
     * array when the id has no provider info or the lookup throws.
     */
    fun getSiblingIds(context: Context, widgetId: Int): IntArray {
        try {
            val manager = AppWidgetManager.getInstance(context)
            val provider = manager.getAppWidgetInfo(widgetId)?.provider
            if (provider != null) {
                return manager.getAppWidgetIds(provider)
            }
            TLog.e(TAG, "getSiblingIds for widgetId($widgetId): widgetInfo is null")
            return IntArray(0)
        } catch (th: Throwable) {
            th.printStackTrace()
            return IntArray(0)
        }
    }

    /**
     * Resolves the provider class of widgetId by name. When the id has no provider,
     * Class.forName(null) throws and is caught, so missing info and unknown classes both yield
     * null.
     */
    @Suppress("UNCHECKED_CAST")
    fun getWidgetClassById(context: Context, widgetId: Int): Class<AppWidgetProvider>? {
        val provider = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)?.provider
        return try {
            Class.forName(provider?.className) as Class<AppWidgetProvider>
        } catch (th: Throwable) {
            Log.e("myProviderClass", "Class:${provider?.className} not found!")
            null
        }
    }

    fun getWidgetClassNameById(context: Context, widgetId: Int): String? {
        return AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)?.provider?.className
    }

    /**
     * Reads the install timestamp stored under the key below, or 0 when it was never written.
     */
    fun getWidgetInstallTime(widgetType: WidgetInternalType): Long {
        return MMKVUtil.decodeLong(getWidgetInstallTimeKey(widgetType), 0L)
    }

    /**
     * The key is the enum name plus a suffix, e.g. TYPE_FRIEND_4x2_install_time.
     */
    fun getWidgetInstallTimeKey(widgetType: WidgetInternalType): String {
        return "${widgetType.name}_install_time"
    }

    fun getWidgetInstallVersionKey(widgetType: WidgetInternalType): String {
        return "${widgetType.name}_install_version"
    }

    /**
     * Maps the provider of one widget id to its single type bit. An id without provider info, or
     * with an unlisted provider, gives 0.
     */
    fun getWidgetTypeEnum(context: Context, widgetId: Int): Int {
        val className = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId)?.provider?.className
        return when (className) {
            CyrirenAppLargeWidget::class.java.name -> BIT_WIDGET_TYPE_LARGE
            CyrirenAppSmallWidget::class.java.name -> BIT_WIDGET_TYPE_SMALL
            CyrirenPopularVSWidget::class.java.name -> BIT_WIDGET_TYPE_PK
            CyrirenBattleWidget::class.java.name -> BIT_WIDGET_TYPE_BATTLE
            CommercialWidget::class.java.name -> BIT_WIDGET_TYPE_COMMERCIAL
            else -> 0
        }
    }

    // request code of the pin callback broadcast
    private const val PIN_REQ_CODE: Int = 10019
    /**
     * Asks the launcher to pin receiverClass, with WidgetPinnedReceiver as the callback broadcast.
     * The fixed request code and FLAG_UPDATE_CURRENT reuse one callback PendingIntent for every
     * request. A rejected request is reported as failed at once through notifyAddWidgetResult,
     * while an accepted one leaves isPinningAppWidget set until the result arrives. Every call
     * also reports add_widget_action with code 1 or 0.
     */
    fun pinAppWidget(
        context: Context,
        receiverClass: Class<out AppWidgetProvider>,
        widgetType: Int
    ) {

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            PIN_REQ_CODE,
            Intent(context, WidgetPinnedReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        var requestPinSuc = AppWidgetManager.getInstance(context).requestPinAppWidget(
            ComponentName.createRelative(context, receiverClass.name),
            null,
            pendingIntent
        )
        addWidgetListener?.onAddStateChanged(if (requestPinSuc) AddState.ADDING else AddState.ADD_FAIL)
        // isPinningAppWidget and type are set before the failure path, because
        // notifyAddWidgetResult reads type for its report and then resets isPinningAppWidget to
        // false.
        isPinningAppWidget = true
        type = widgetType
        val requestPinAppWidgetSupported =
            AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
        if (!requestPinSuc) {
            AppWidgetHelper.notifyAddWidgetResult(
                context,
                false,
                NotifyAddResultFrom.DEFAULT
            )
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "add_widget_result",
                    "code" to "0",
                    "extra" to if (requestPinAppWidgetSupported) "1" else "0",
                    "type" to widgetType.toString()
                )
            )
        }
        ReportUtil.reportEvent(
            "ei", mapOf(
                "name" to "add_widget_action",
                "code" to if (requestPinSuc) "1" else "0",
                "extra" to if (requestPinAppWidgetSupported) "1" else "0",
                "type" to widgetType.toString()
            )
        )
    }

    /**
     * True when any provider class in widgetClasses has a placed widget; the ids found are also
     * cached in appWidgetIds.
     */
    fun hasAddedWidget(context: Context): Boolean {
        return hasAddedWidget(context, widgetClasses)
    }

    fun hasAddWidgetPK(context: Context): Boolean {
        return hasAddedWidget(context, listOf(CyrirenPopularVSWidget::class.java))
    }

    fun hasAddWidgetFriend(context: Context): Boolean {
        return hasAddedWidget(
            context,
            listOf<Class<out BaseAppWidget<*>>>(
                CyrirenAppSmallWidget::class.java,
                CyrirenAppLargeWidget::class.java
            )
        )
    }

    /**
     * Checks every class rather than stopping at the first hit, so the ids of all listed providers
     * get cached. If the manager throws, the result reflects only what was found before the
     * failure, and is false when nothing was.
     */
    fun hasAddedWidget(context: Context, classes: List<Class<out AppWidgetProvider>>): Boolean {
        var hasAdded = false
        try {
            val manager = AppWidgetManager.getInstance(context)
            for (clazz in classes) {
                val ids = manager.getAppWidgetIds(ComponentName(context, clazz))
                if (ids.isEmpty()) {
                    continue
                }
                addAppWidgetIds(ids)
                hasAdded = true
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            TLog.e(TAG, "", th)
        }
        return hasAdded
    }

    /**
     * Reports an add result and notifies the listener. The report carries the type from the last
     * pinAppWidget call, the ordinal of from, whether pinning is supported (API 26+ and the
     * launcher allows it) and whether the confirm dialog was showing. The success toast appears
     * only when a pin request was in flight. isPinningAppWidget is cleared after the try block, so
     * even a failing report ends the pin.
     */
    fun notifyAddWidgetResult(context: Context, isAddSuc: Boolean, from: NotifyAddResultFrom) {
        TLog.d(
            TAG,
            "notifyAddWidgetResult isAddedSuccess:$isAddSuc isUserConfirm:$isShowingConfirmAddWidgetDialog from:$from isPinningAppWidget:$isPinningAppWidget"
        )
        addWidgetListener?.onAddStateChanged(if (isAddSuc) AddState.ADD_SUC else AddState.ADD_FAIL)
        try {
            val requestPinAppWidgetSupported =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppWidgetManager.getInstance(
                    context
                ).isRequestPinAppWidgetSupported
            val extraActionMap = HashMap<String, String>()
            extraActionMap["show_dialog"] = if (isShowingConfirmAddWidgetDialog) "1" else "0"
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "add_widget_result",
                    "code" to if (isAddSuc) "1" else "0",
                    "type" to AppWidgetHelper.type.toString(),
                    "from" to from.ordinal.toString(),
                    "extra" to if (requestPinAppWidgetSupported) "1" else "0",
                    "desc" to extraActionMap.toString(),
                )
            )
            if (isPinningAppWidget && isAddSuc) {
                Toast.makeText(context, context.getString(StringRes.addWidgetSuccess), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
        isPinningAppWidget = false
    }

    /**
     * Chooses the jump URL by scene. The friend list and activity scenes read it from a
     * WidgetReply and get null for other reply types, while UNIVERSAL uses the default jump of any
     * reply's config. The URL is then decorated by getGameJumpUrl. A null result still yields a
     * PendingIntent that opens the app with no data.
     */
    fun getOpenGameIntent(
        context: Context,
        reqId: Int,
        openGameScene: OpenGameScene,
        data: BaseWidgetReply?,
        isFriendFinder: Boolean = false,
        mutable: Boolean = false,
        reportMap: Map<String, String>? = null
    ): PendingIntent? {
        val widgetReply = data as? WidgetReply
        val jumpUrl = when (openGameScene) {
            OpenGameScene.FRIEND_LIST -> widgetReply?.friends?.jump
            OpenGameScene.ACTIVITY -> widgetReply?.activity?.jump
            OpenGameScene.UNIVERSAL -> data?.config?.defaultJump
        }
        val uri = getGameJumpUrl(
            jumpUrl,
            isFriendFinder,
            OpenGameScene.ACTIVITY == openGameScene,
            openGameScene,
            data,
            map = reportMap
        )
        return getOpenIntent(context, reqId, if (uri != null) Uri.parse(uri) else null, mutable)
    }

    /**
     * Wraps this app's launcher intent, with uri as its data, in an activity PendingIntent; it
     * returns null when the package has no launch intent. FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent with the same request code, so the new uri is used. Android 12 and later
     * require an explicit mutability flag, so the mutable or immutable choice is only made there.
     */
    fun getOpenIntent(context: Context, reqId: Int, uri: Uri?, mutable: Boolean = false): PendingIntent? {
        val packageName = context.packageName
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent == null) return null
        intent.data = uri
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_CANCEL_CURRENT or if (mutable) {
                PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_IMMUTABLE
            }
        } else {
            PendingIntent.FLAG_CANCEL_CURRENT
        }
        val jumpPI = PendingIntent.getActivity(context, reqId, intent, flag)
        return jumpPI
    }

    /**
     * Adds type ("1" for friend finder, "2" otherwise) and scene twice: inside the extra JSON via
     * getFinalJumpUri, and as top-level query parameters. For a friends-list click with statCookie
     * {"a":"1"}, the result ends with
     * extra={"a":"1","type":"2","scene":"friends"}&type=2&scene=friends, JSON key order aside. An
     * empty or null URL, or any exception, returns the input URL unchanged.
     */
    private fun getGameJumpUrl(
        gameJumpUrl: String?,
        isFriendFinder: Boolean,
        isActivity: Boolean,
        openGameScene: OpenGameScene,
        reply: BaseWidgetReply?,
        map: Map<String, String>?
    ): String? {
        var finalJumpUri = gameJumpUrl
        try {
            val type = (if (isFriendFinder) 1 else 2).toString()
            val scene = getScene(isActivity, openGameScene, map)
            if (!gameJumpUrl.isNullOrEmpty()) {
                val queryMap = hashMapOf<String, String>()
                queryMap["type"] = type
                queryMap["scene"] = scene
                // Entries of map are added after type and scene, so a key of the same name in map
                // wins inside the extra JSON. The top-level parameters below always use the
                // computed values.
                map?.let { queryMap.putAll(map) }
                val uri = getFinalJumpUri(gameJumpUrl, reply?.statCookie, queryMap)
                val finalUri = uri?.buildUpon()?.appendQueryParameter("type", type)
                    ?.appendQueryParameter("scene", scene)
                    ?.build()
                finalJumpUri = finalUri?.toString()
            }
            TLog.d(
                TAG,
                "getOpenGameIntent jumpUrl:$finalJumpUri openGameScene:$openGameScene"
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return finalJumpUri
    }

    /**
     * Precedence is "activity", then "friends" for the friend list scene, then a scene entry in
     * map, then "other".
     */
    private fun getScene(
        isActivity: Boolean,
        openGameScene: OpenGameScene,
        map: Map<String, String>?
    ): String {
        if (isActivity) {
            return "activity"
        }
        if (openGameScene == OpenGameScene.FRIEND_LIST) {
            return "friends"
        }
        map?.get("scene")?.let { return it }
        return "other"
    }

    /**
     * Parses baseJumpUrl and, when a stat cookie or custom map is given, appends one extra
     * parameter followed by each queryMap pair. The extra parameter holds the JSON of the cookie's
     * entries merged with customExtraMap. Custom entries are put last, so they override cookie
     * keys of the same name. If anything else in the try block fails, the URI as it stood before
     * that block is returned without the extras.
     */
    fun getFinalJumpUri(
        baseJumpUrl: String?,
        statCookie: String?,
        customExtraMap: Map<String, String>?,
        queryMap: Map<String, String>? = null
    ): Uri? {
        var finalUri: Uri? = SnsInfoUriParser.parse(baseJumpUrl)
        // With neither a cookie nor a custom map there is nothing to add, so the parsed URL,
        // possibly null, is returned as is.
        if (statCookie.isNullOrEmpty() && customExtraMap == null) {
            return finalUri
        }

        if (finalUri == null && (!statCookie.isNullOrEmpty() || customExtraMap != null)) {
            // no base url: start from "?" so the extra parameters can still be attached
            finalUri = SnsInfoUriParser.parse("?")
        }

        try {
            val extraMap = HashMap<String, String>()
            val typeToken = object : TypeToken<Map<String, String>>() {}.type
            val mapAdapter = MapTypeAdapter()
            val gson = GsonBuilder().registerTypeAdapter(typeToken, mapAdapter).create()
            try {
                // Parsing statCookie is wrapped on its own, so a null or malformed cookie is
                // logged and skipped while the custom entries still get through.
                val extraJsonMap = gson.fromJson(statCookie, HashMap::class.java)
                @Suppress("UNCHECKED_CAST")
                extraMap.putAll(extraJsonMap as HashMap<String, String>)
            } catch (e: Throwable) {
                TLog.e(TAG, "parse json, safe ignore, ${e.message}")
            }
            customExtraMap?.let {
                extraMap.putAll(it)
            }
            val extraJson = gson.toJson(extraMap)
            val uriBuilder = finalUri!!.buildUpon()
            uriBuilder.appendQueryParameter("extra", extraJson)
            queryMap?.let {
                if (it.isNotEmpty()) {
                    for ((key, value) in it) {
                        uriBuilder.appendQueryParameter(key, value)
                    }
                }
            }
            finalUri = uriBuilder.build()
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e("BattleWidgetHelper", "", e)
        }

        return finalUri
    }

    /**
     * Builds a bitmask of installed widget kinds; for example, small and PK widgets give 0b1 or
     * 0b1000 = 9. On error it returns the bits gathered so far.
     */
    fun getInstalledWidgetTypes(context: Context): Int {
        var widgetTypes = 0
        try {
            val manager = AppWidgetManager.getInstance(context)
            widgetClasses.forEach {
                val appWidgetIds = manager.getAppWidgetIds(
                    ComponentName(context, it)
                )
                if (appWidgetIds.isEmpty()) return@forEach
                when (it) {
                    CyrirenAppSmallWidget::class.java -> widgetTypes = widgetTypes or BIT_WIDGET_TYPE_SMALL
                    CyrirenAppLargeWidget::class.java -> widgetTypes = widgetTypes or BIT_WIDGET_TYPE_LARGE
                    CyrirenPopularVSWidget::class.java -> widgetTypes = widgetTypes or BIT_WIDGET_TYPE_PK
                    CyrirenBattleWidget::class.java -> widgetTypes = widgetTypes or BIT_WIDGET_TYPE_BATTLE
                    CommercialWidget::class.java -> widgetTypes = widgetTypes or BIT_WIDGET_TYPE_COMMERCIAL
                }
            }

            val widgetCnfCombineFlag =
                BoolConfigReader.readBool(context, "return_combine_flag")
            val pbCombineFlag = BoolConfigReader.readBool(context, "install_combine_req")
            // When both read flags are true, an installed large widget also counts as a battle
            // widget, matching getWidgetClass, which pins the large widget for battle records
            // under combined install. Large alone then gives 2 or 16 = 18.
            if (widgetCnfCombineFlag && pbCombineFlag && (widgetTypes and BIT_WIDGET_TYPE_LARGE == BIT_WIDGET_TYPE_LARGE)) {
                widgetTypes = widgetTypes or BIT_WIDGET_TYPE_BATTLE
            }
            TLog.d(
                TAG,
                "getInstalledWidgetTypes: $widgetTypes widgetCnfCombineFlag:$widgetCnfCombineFlag pbFlag:$pbCombineFlag"
            )
        } catch (th: Throwable) {
            th.printStackTrace()
            TLog.e(TAG, "", th)
        }
        return widgetTypes
    }

    /**
     * Calls the content provider at the fixed URI with the method name and returns the boolean
     * from its bundle. A null bundle, a missing key or an exception gives false.
     */
    fun isMiuiWidgetSupported(context: Context): Boolean {
        val uri = Uri.parse("content://com.miui.personalassistant.widget.external")
        try {
            context.contentResolver.call(uri, "isMiuiWidgetSupported", null, null)?.run {
                return this.getBoolean("isMiuiWidgetSupported")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Broadcasts a refresh request to the widgets when the game is launched.
     */
    fun launchTriggerWidgetRefresh(context: Context) {
        try {
            // Unlike bindRefreshEvent, this intent carries no widgetId or widget_type_ordinal,
            // only from=game_launch; send failures are logged and ignored.
            val refreshIntent = Intent(context, UserActionReceiver::class.java)
            refreshIntent.action = "com.alletia.cyriren.refresh_data"
            refreshIntent.putExtra("from", "game_launch")
            context.sendBroadcast(refreshIntent)
        } catch (e: Throwable) {
            TLog.e(TAG, "", e)
        }
    }

    /**
     * Maps a WidgetType ordinal to the provider to pin. Both PK ordinals map to the PK widget, and
     * unknown ordinals map to the large friend widget. For battle records with combined install
     * enabled, it returns the large friend widget and first marks the battle record view as that
     * widget's default, a side effect of every such call.
     */
    fun getWidgetClass(widgetTypeOrdinal: Int): Class<out AppWidgetProvider> {
        val widgetClass = when {
            widgetTypeOrdinal == WidgetType.TYPE_FRIEND.ordinal -> {
                CyrirenAppLargeWidget::class.java
            }

            widgetTypeOrdinal == WidgetType.TYPE_PK.ordinal || widgetTypeOrdinal == WidgetType.PK_HOMESTEAD_PLACEHOLDER.ordinal -> {
                CyrirenPopularVSWidget::class.java
            }

            widgetTypeOrdinal == WidgetType.TYPE_BATTLE_RECORD.ordinal -> {
                if (enableInstallCombineReq()) {
                    CombineWidgetHelper.markDefaultWidgetView(WidgetInternalType.TYPE_BATTLE_RECORD)
                    CyrirenAppLargeWidget::class.java
                } else {
                    CyrirenBattleWidget::class.java
                }
            }

            widgetTypeOrdinal == WidgetType.TYPE_COMMERCIAL.ordinal -> {
                CommercialWidget::class.java
            }

            else -> CyrirenAppLargeWidget::class.java
        }
        return widgetClass
    }

    /**
     * Decodes the widget_type_ordinal extra; negative or too-large values give null instead of
     * throwing.
     */
    fun getWidgetType(i: Int): WidgetInternalType? {
        return if (i < 0 || i >= WidgetInternalType.entries.size) {
            null
        } else {
            WidgetInternalType.entries[i]
        }
    }

    /**
     * Translates a WidgetType ordinal to the DartAppWidgetType ordinal used on the Dart side,
     * defaulting to ONLINE_FRIEND. getWidgetTypeFromDartType is its inverse, except that
     * PK_HOMESTEAD maps back to TYPE_PK, so PK_HOMESTEAD_PLACEHOLDER does not survive a round
     * trip.
     */
    fun getDartAppType(widgetType: Int): Int {
        val dartAppWidgetType = when (widgetType) {
            WidgetType.TYPE_FRIEND.ordinal -> {
                DartAppWidgetType.ONLINE_FRIEND.ordinal
            }

            WidgetType.TYPE_BATTLE_RECORD.ordinal -> {
                DartAppWidgetType.BATTLE_RECORD.ordinal
            }

            WidgetType.PK_HOMESTEAD_PLACEHOLDER.ordinal -> {
                DartAppWidgetType.PK_HOMESTEAD.ordinal
            }

            WidgetType.TYPE_PK.ordinal -> {
                DartAppWidgetType.PK.ordinal
            }

            WidgetType.TYPE_COMMERCIAL.ordinal -> {
                DartAppWidgetType.COMMERCIAL.ordinal
            }

            else -> {
                DartAppWidgetType.ONLINE_FRIEND.ordinal
            }
        }
        return dartAppWidgetType
    }

    /**
     * Unknown Dart types fall back to type, the widget type of the last pinAppWidget call, which
     * is 0 before any pin.
     */
    fun getWidgetTypeFromDartType(dartType: Int): Int {
        val ordinalWidgetType = when (dartType) {
            DartAppWidgetType.ONLINE_FRIEND.ordinal -> {
                WidgetType.TYPE_FRIEND.ordinal
            }

            DartAppWidgetType.BATTLE_RECORD.ordinal -> {
                WidgetType.TYPE_BATTLE_RECORD.ordinal
            }

            DartAppWidgetType.PK_HOMESTEAD.ordinal -> {
                WidgetType.TYPE_PK.ordinal
            }

            DartAppWidgetType.PK.ordinal -> {
                WidgetType.TYPE_PK.ordinal
            }

            DartAppWidgetType.COMMERCIAL.ordinal -> {
                WidgetType.TYPE_COMMERCIAL.ordinal
            }

            else -> {
                type
            }
        }
        return ordinalWidgetType
    }

    /**
     * Uses dartType directly as an index into the WidgetType entries; an out-of-range index is
     * caught and gives TYPE_FRIEND.
     */
    fun convertDartWidgetTypeToWidgetType(dartType: Int): WidgetType {
        var widgetType = WidgetType.TYPE_FRIEND
        try {
            widgetType = WidgetType.entries[dartType]
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return widgetType
    }

    /**
     * Maps the battle record type to the online friend type when combined install is enabled.
     */
    fun convertWidgetTypeIfNeed(dartAppType: Int): Int {
        // 如果合并战绩，将战绩笔记 转换名好友小组件
        if (enableInstallCombineReq()) {
            // Besides converting the type, this marks the battle record view as the friend
            // widget's default, so calling it has that side effect even when the result is
            // discarded.
            if (dartAppType == DartAppWidgetType.BATTLE_RECORD.ordinal) {
                CombineWidgetHelper.markDefaultWidgetView(WidgetInternalType.TYPE_BATTLE_RECORD)
                return DartAppWidgetType.ONLINE_FRIEND.ordinal
            }
        }
        return dartAppType
    }

    fun enableInstallCombineReq(): Boolean {
        val pbConfigMgr = PBConfigMgr.instance
        // Read from PBConfigMgr on every call, defaulting to false when the key is absent.
        val enableInstallCombineReq = pbConfigMgr.optBool("install_combine_req", false)
        return enableInstallCombineReq
    }

    /**
     * Pins the widget for a Dart-side type and does nothing below API 26, where pin requests are
     * unavailable. The provider is chosen before the branch, including the markDefaultWidgetView
     * side effect for combined battle records. When both failure detection switches are on,
     * WidgetInstallingActivity is launched with dartType instead of calling pinAppWidget here.
     */
    fun installWidgetFromDartType(appContext: Context, dartType: Int) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            TLog.i(TAG, "installWidgetFromDartType: $dartType")
            val widgetClass = when {
                dartType == DartAppWidgetType.PK_HOMESTEAD.ordinal || dartType == DartAppWidgetType.PK.ordinal -> {
                    CyrirenPopularVSWidget::class.java
                }

                dartType == DartAppWidgetType.BATTLE_RECORD.ordinal -> {
                    if (!enableInstallCombineReq()) {
                        CyrirenBattleWidget::class.java
                    } else {
                        CombineWidgetHelper.markDefaultWidgetView(WidgetInternalType.TYPE_BATTLE_RECORD)
                        CyrirenAppLargeWidget::class.java
                    }
                }

                dartType == DartAppWidgetType.COMMERCIAL.ordinal -> {
                    CommercialWidget::class.java
                }

                else -> {
                    CyrirenAppLargeWidget::class.java
                }
            }

            if (WidgetInstallingActivity.isFailureDetectionEnabled() && PBConfigMgr.instance.optBool("enable_flutter_install_widget_failure_detect", false)) {
                WidgetInstallingActivity.launchLoadingDialog(appContext, dartType)
            } else {
                AppWidgetHelper.pinAppWidget(
                    context = appContext,
                    receiverClass = widgetClass,
                    widgetType = dartType
                )
            }
        }
    }

    /**
     * Sets the bitmap and pushes the views to the host at once. Partial update is the default and
     * keeps the widget's other views, while a full update replaces them with only what remoteView
     * holds. Errors are logged and ignored.
     */
    fun updateBitmap(bitmap: Bitmap?, context: Context, remoteView: RemoteViews, viewId: Int, widgetId: Int) {
        try {
            remoteView.setImageViewBitmap(viewId, bitmap)
            val manager = AppWidgetManager.getInstance(context)
            if (WidgetConfigMgr.optBool("partial_update_wgt", true)) {
                manager.partiallyUpdateAppWidget(widgetId, remoteView)
            } else {
                manager.updateAppWidget(widgetId, remoteView)
            }
        } catch (th: Throwable) {
            th.printStackTrace()
            TLog.e("BaseAppWidget", "", th)
        }
    }

    /**
     * Returns true when there is no connected active network.
     */
    fun isNetworkDisConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        // A null activeNetworkInfo means there is no default network, which counts as
        // disconnected.
        return null == netInfo || !netInfo.isConnected
    }

    /**
     * ADDING is only sent by pinAppWidget. ADD_SUC and ADD_FAIL come from notifyAddWidgetResult,
     * and ADD_FAIL also from a rejected pin request.
     */
    enum class AddState {
        ADDING, ADD_SUC, ADD_FAIL
    }

    interface AddWidgetListener {
        fun onAddStateChanged(state: AddState)
    }

    /**
     * Selects where getOpenGameIntent reads the jump URL and which scene getScene reports.
     */
    enum class OpenGameScene {
        FRIEND_LIST,
        ACTIVITY,
        UNIVERSAL
    }

    /**
     * The ordinal is reported as from with each add result, so reordering the entries changes the
     * reported values.
     */
    enum class NotifyAddResultFrom {
        DEFAULT,
        BROADCAST_RECEIVER,
        TIMER_CHECK
    }
}
