/*
 * Fills the battle-record widget's RemoteViews from a BattleWidgetReply. Callers use three public
 * entry points: bindBaseInfo for the goal area, bindLeftPart for the footer button and the record
 * list, and bindNormalLayoutRefresh for the refresh button. Every jump link goes through
 * buildJumpUri, which gets a stat map with a "scene" key (and sometimes "sub") plus the caller's
 * extraParams. Each clickable area gets a request code of widgetId plus its own offset, so one
 * widget's areas keep separate PendingIntents. The record list is not bound here row by row: it is
 * sent as JSON in an intent to BattleListWidgetService.
 */
package com.alletia.cyriren.appwidget.battle

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.AppWidgetColorRes
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.DateFormatter
import com.alletia.cyriren.appwidget.Drawable2
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.appwidget.WidgetAlarmMgr
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.battle.Battle.BRWidgetAchieveStat
import com.alletia.cyriren.appwidget.battle.Battle.BRWidgetGoal
import com.alletia.cyriren.appwidget.battle.Battle.BRWidgetRecord
import com.alletia.cyriren.appwidget.battle.Battle.BRWidgetRecords
import com.alletia.cyriren.appwidget.battle.Battle.BattleWidgetReply
import com.alletia.cyriren.appwidget.util.ColorUtil
import com.alletia.cyriren.utils.ScaleUtil
import com.alletia.cyriren.utils.UserMgr
import java.util.Random

object BattleWidgetHelper {
    const val TAG = "BattleWidgetHelper"
    const val GLOBAL_LAYOUT_REQ_CODE = 11109
    /**
     * bindNormalLayoutRefresh adds the widget id to this value to build the refresh request code.
     */
    const val REFRESH_BTN_REQ_CODE_WHITE = 11110

    var testCnt = 0
    
    /**
     * Used only when the record list is empty. It sets the segment text and rating, then loads the
     * segment icon as a square whose width and height both use historySegmentIconSize.
     */
    private fun bindHistorySegment(
        context: Context,
        views: RemoteViews,
        widgetId: Int,
        historySegment: BRWidgetRecords.HistorySegment
    ) {
        views.setTextViewText(IdRes.historySegmentText, historySegment.text)
        views.setTextViewText(IdRes.historySegmentRating, historySegment.rating)
        val size = context.resources.getDimensionPixelSize(DimenRes.historySegmentIconSize)
        CloudInfinite.downloadBgAsync(context, historySegment.segmentIcon, views,
            0, IdRes.historySegmentIcon, widgetId, WidgetImageFailedScene.BATTLE_BG, size, size)
    }

    /**
     * Binds the footer launch button. bindLeftPart calls it only when there are no records and the
     * button text is non-empty.
     */
    private fun bindButton(
        context: Context,
        views: RemoteViews,
        reqExtra: String?,
        button: BRWidgetRecords.Button,
        widgetId: Int,
        extraParams: Map<String, String>?,
    ) {
        views.setTextViewText(IdRes.launchButtonText, button.text)
        val url = button.jumpUrl
        //处理参数 填入统计key 
        val finalExtraMap = mutableMapOf(
            "scene" to "battle_list_layout",
            "sub" to "launch_game"
        ).apply {
            // Caller extras are added after the defaults, so a caller key named "scene" or "sub"
            // replaces the default value.
            if (extraParams != null) {
                putAll(extraParams)
            }
        }
        val finalUri = url.buildJumpUri(reqExtra, finalExtraMap)
        // The launch button uses offset 11103. For example, widget 2 gets request code 11105.
        val reqCode = widgetId + 11103
        AppWidgetHelper.bindOnOnClick(context, views, IdRes.launchButtonLayout, reqCode, finalUri)
        // Only whether color is null or empty is checked, never its value. A non-empty color gives
        // the colored background with the decor hidden and primary text; otherwise the default
        // background shows with the decor and accent text.
        if (!button.color.isNullOrEmpty()) {
            views.setViewVisibility(IdRes.launchButtonDecor, View.GONE)
            views.setTextColor(
                IdRes.launchButtonText,
                context.resources.getColor(AppWidgetColorRes.textPrimary)
            )
            views.setImageViewResource(IdRes.launchButtonBg, Drawable2.launchButtonBgColored)
        } else {
            views.setViewVisibility(IdRes.launchButtonDecor, View.VISIBLE)
            views.setTextColor(
                IdRes.launchButtonText,
                context.resources.getColor(AppWidgetColorRes.textAccent)
            )
            views.setImageViewResource(IdRes.launchButtonBg, Drawable2.launchButtonBgDefault)
        }
    }

    /**
     * Shows the header only when highlightText is non-empty. It is called only from the non-empty
     * branch of bindRecordList; the empty branch hides the header itself.
     */
    private fun bindListHeader(
        context: Context,
        views: RemoteViews,
        widgetId: Int,
        brRecord: BRWidgetRecords?,
    ) {
        TLog.d(
            TAG,
            "bindListHeader: ${brRecord?.highlightText} $testCnt"
        )
        val highlightText = brRecord?.highlightText
        if (!highlightText.isNullOrEmpty()) {
            views.setViewVisibility(IdRes.listHeaderLayout, View.VISIBLE)
            views.setTextViewText(IdRes.listHeaderText, highlightText)
            // A missing color is passed as an empty string. When parsing yields null, the header
            // text keeps whatever color it already had.
            val colorText = ColorUtil.parseColor(brRecord?.highlightColor ?: "")
            if (colorText != null) {
                views.setTextColor(IdRes.listHeaderText, colorText)
            }
            // 设置背景
            val highlightBgName = brRecord?.highlightBgUrl
            // The background is loaded only for a non-empty URL. Otherwise the previous header
            // background stays as it was.
            if (!highlightBgName.isNullOrEmpty()) {
                CloudInfinite.downloadBgAsync(context, highlightBgName,
                    views, 0, IdRes.listHeaderBg, widgetId, WidgetImageFailedScene.BATTLE_BG)
            }
        } else {
            views.setViewVisibility(IdRes.listHeaderLayout, View.GONE)
        }
        
    }

    //1.构建 listView intent 清单 
    //2.构建intent 清单 事件模版 
    private fun bindRecordList(
        context: Context,
        views: RemoteViews,
        widgetId: Int,
        reply: BattleWidgetReply?,
        extraParams: Map<String, String>?,
    ) {
        // Every error in binding is caught and logged, so a bad reply leaves a partly bound view
        // instead of throwing to the caller.
        try {
            // When env is 0, the time of the last successful battle-record request for this widget
            // is shown; otherwise that label is hidden.
            val isDebug = UserMgr.instance.env == 0
            if (isDebug) {
                val ts = WidgetAlarmMgr.getLastSucReqTime(
                    WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD,
                    widgetId
                )
                val lastUpdateTimeStr = DateFormatter.timeOnly(ts)
                views.setViewVisibility(IdRes.lastUpdateTime, View.VISIBLE)
                views.setTextViewText(IdRes.lastUpdateTime, lastUpdateTimeStr)
            } else {
                views.setViewVisibility(IdRes.lastUpdateTime, View.GONE)
            }
            // This intent is the remote adapter for the list. Its extras carry the widget id and,
            // further down, the serialized records.
            val listIntent = Intent(context, BattleListWidgetService::class.java).apply {
                putExtra("widgetId", widgetId)
            }

            // Any null link in the reply chain leaves lists null, and that takes the empty-layout
            // branch below.
            val brRecords = reply?.info?.records
            val lists = brRecords?.records
            val footBtn = brRecords?.button
            val sufUrl = footBtn?.jumpUrl
            val reqExtra = reply?.statCookie
            //处理参数 填入统计key
            val finalExtraMap = mutableMapOf(
                "scene" to "battle_list_layout",
            ).apply {
                if (extraParams != null) {
                    putAll(extraParams)
                }
            }
            // The whole list area opens the footer button's jumpUrl with only scene
            // "battle_list_layout" and request code widgetId + 11107. For example, widget 3 gets
            // 11110.
            val footFinalUri = sufUrl.buildJumpUri(reqExtra, finalExtraMap)
            AppWidgetHelper.bindOnOnClick(
                context,
                views,
                IdRes.listClickArea,
                widgetId + 11107,
                footFinalUri
            )

            // Null and empty lists are treated alike. The header and list are hidden and the empty
            // layout is shown, with the history segment when the reply has one.
            if (lists.isNullOrEmpty()) {
                TLog.e(TAG, "records is empty history:${brRecords?.historySegment}")
                views.setViewVisibility(IdRes.listHeaderLayout, View.GONE)
                views.setViewVisibility(IdRes.battleList, View.GONE)
                views.setViewVisibility(IdRes.emptyLayout, View.VISIBLE)
                val hisSegment = brRecords?.historySegment
                if (hisSegment != null) {
                    views.setViewVisibility(IdRes.historySegmentLayout, View.VISIBLE)
                    bindHistorySegment(context, views, widgetId, hisSegment)
                } else {
                    views.setViewVisibility(IdRes.historySegmentLayout, View.GONE)
                }
                
            } else {
                views.setViewVisibility(IdRes.battleList, View.VISIBLE)
                views.setViewVisibility(IdRes.emptyLayout, View.GONE)
                // When enabled (the default), each record gets a random refreshFlag from 0 to 999.
                // The serialized JSON then differs on every bind even when the records are the
                // same.
                if (WidgetConfigMgr.optBool("battle_refresh_flag", true)) {
                    val rand = Random()
                    lists.forEach {
                        it.refreshFlag = rand.nextInt(1000)
                    }
                }

                // The current time extra likewise makes each list intent differ from the one
                // before.
                if (WidgetConfigMgr.optBool("ts_refresh", true)) {
                    listIntent.putExtra("ts", System.currentTimeMillis())
                }

                // The records travel to the list service as one JSON string under
                // "battle_list_data"; the widget id is put under both "widgetId" and
                // "appWidgetId".
                val listText = Gson().toJson(lists)
                listIntent.putExtra("appWidgetId", widgetId)
                bindListHeader(context, views, widgetId, brRecords)
                listIntent.putExtra("battle_list_data", listText)
                // True exactly when the header above is shown, so the list side can tell whether a
                // header takes space.
                listIntent.putExtra("battle_list_has_highlight", !brRecords?.highlightText.isNullOrEmpty())
                // toUri is built only after all extras are added, so the URI holds them. Setting
                // it as the data makes Intent.filterEquals treat intents with different contents
                // as different, because that comparison ignores extras.
                val intentUri = listIntent.toUri(Intent.URI_INTENT_SCHEME)
                val uriData = Uri.parse(intentUri)
                listIntent.data = uriData
                //只在测试环境打印intent的数据
                if (UserMgr.instance.env == 0) {
                    TLog.i(TAG, "listIntent data :${listIntent.data}")
                }

                // The list's click template uses request code widgetId + 11102.
                views.setRemoteAdapter(IdRes.battleList, listIntent)
                //绑定跳转的回调
                val clickRequestCode = widgetId + 11102
                TLog.d(
                    TAG,
                    "bind List for widgetId:$widgetId openReqCode: $clickRequestCode battleList:${lists.size}"
                )
                //url是最终的落地页地址
                val url = reply?.info?.records?.button?.jumpUrl
                val ext = reply?.statCookie
                //处理参数 填入统计key
                val finalExtraMap = mutableMapOf(
                    "scene" to "battle_list_layout",
                    "sub" to "inner_list"
                ).apply {
                    if (extraParams != null) {
                        putAll(extraParams)
                    }
                }
                // Uses the same jumpUrl as the footer click area but adds sub "inner_list". Caller
                // extras can again replace both keys.
                val finalUri = url.buildJumpUri(ext, finalExtraMap)
                val listOpenIntent = AppWidgetHelper.getOpenIntent(
                    context,
                    clickRequestCode, finalUri
                )
                //listView里child的点击会使用这个模版intent
                views.setPendingIntentTemplate(IdRes.battleList, listOpenIntent)
                // Asks the widget host to reload the list data for battleList, so the new JSON is
                // read.
                val appWidgetManager = AppWidgetManager.getInstance(context)
                //触发dataChange
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, IdRes.battleList)
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "", e)
        } finally {
            // This runs whether binding succeeded or failed. Its own errors are caught separately
            // so they cannot escape the finally block.
            try {
                WidgetConfigMgr.syncTLogIfConfig()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses FROM_HTML_MODE_COMPACT on API 24 and above, and the deprecated one-argument form on
     * older versions.
     */
    private fun String.toSpanned(): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(this)
        }
    }

    /**
     * Returns null when AppWidgetHelper.getFinalJumpUri does; otherwise it appends type=16 to the
     * URI it returns. Callers pass a possibly null result straight to their click binders.
     */
    private fun String?.buildJumpUri(reqExtra: String?, extUriMap: Map<String, String>?): Uri? {
        val extUri = AppWidgetHelper.getFinalJumpUri(this, reqExtra, extUriMap)
        if (extUri == null) {
            return null
        }
        return extUri.buildUpon()
            .appendQueryParameter("type", "16").build()
    }

    /**
     * While connecting, it sets the blue icon on the current layout. Otherwise it swaps the
     * children of refreshLayout for the white refresh layout and then sets the white icon. Errors
     * are logged and do not stop the caller.
     */
    private fun showRefreshStatus(
        context: Context,
        views: RemoteViews,
        isConnecting: Boolean,
    ) {
        try {
            val blueIconRes = Drawable2.refreshBlue
            val whiteIconRes = Drawable2.refreshWhite
            views.setViewVisibility(IdRes.refreshIcon, View.VISIBLE)
            if (isConnecting) {
                views.setImageViewResource(IdRes.refreshIcon, blueIconRes)
            } else {
                // The icon is set after addView because RemoteViews actions run in order, so the
                // image action applies to the views present after the swap.
                val whiteViews = RemoteViews(context.packageName, LayoutIds.refreshLayoutWhite)
                views.removeAllViews(IdRes.refreshLayout)
                views.addView(IdRes.refreshLayout, whiteViews)
                views.setImageViewResource(IdRes.refreshIcon, whiteIconRes)
                TLog.d(TAG, "showRefreshStatus set white res")
            }
            TLog.i(TAG, "showRefreshStatus done! isLoading: $isConnecting")
        } catch (e: Throwable) {
            TLog.e(TAG, "showRefresh", e)
            e.printStackTrace()
        }
    }

    /**
     * Shows the current rating in yellow followed by "/goal" in white, all bold. For example,
     * curRating "1200" and goalRating "1500" display as 1200/1500. The segment icon is hidden
     * here.
     */
    private fun bindAchievedGoal(goal: BRWidgetGoal, views: RemoteViews) {
        val richCurRating = goal.curRating
        val richGoalRating = goal.goalRating
        val showText =
            "<b><font color='#FFDD21'>$richCurRating</font><font color='#FFFFFF'>/$richGoalRating</font></b>"
        val spanned = showText.toSpanned()
        views.setViewVisibility(IdRes.curSegmentIcon, View.GONE)
        views.setTextViewText(IdRes.ratingText, spanned)
    }

    /**
     * Shows only the current rating, in bold white, and makes the current segment icon visible,
     * loaded as a square of curSegmentIconSize.
     */
    private fun bindUnachievedGoal(
        context: Context,
        goal: BRWidgetGoal,
        views: RemoteViews,
        widgetId: Int,
    ) {
        val richCurRating = goal.curRating
        val showText =
            "<b><font color='#FFFFFF'>$richCurRating</font></b>"
        val spanned = showText.toSpanned()
        views.setViewVisibility(IdRes.curSegmentIcon, View.VISIBLE)
        val logoSize = context.resources.getDimensionPixelSize(DimenRes.curSegmentIconSize)
        CloudInfinite.downloadBgAsync(context, goal.curSegmentIcon,
            views, 0, IdRes.curSegmentIcon, widgetId, WidgetImageFailedScene.BATTLE_BG, logoSize, logoSize)
        views.setTextViewText(IdRes.ratingText, spanned)
    }

    /**
     * Binds the goal card. A null goal hides the card and returns early; otherwise the
     * remaining-days badge, goal image, text, stat icon and rating are filled and the card is made
     * clickable. Errors are only printed, so a failure leaves the card partly bound.
     */
    @SuppressLint("DefaultLocale")
    fun bindBaseInfo(
        context: Context,
        views: RemoteViews,
        widgetId: Int,
        reply: BattleWidgetReply?,
        extraParams: Map<String, String>? = null
    ) {
        try {
            val goal = reply?.info?.goal
            // INVISIBLE rather than GONE keeps the card's space in the layout when there is no
            // goal.
            if (goal == null) {
                TLog.w(TAG, "goal is null")
                views.setViewVisibility(IdRes.goalLayout, View.INVISIBLE)
                return
            } else {
                views.setViewVisibility(IdRes.goalLayout, View.VISIBLE)
            }
            // The achievement state chooses the remaining-days badge and which rating binder runs
            // below (bindAchievedGoal or bindUnachievedGoal).
            val isSetAchieve = goal.achieveStat == BRWidgetAchieveStat.BRWIDGET_ACHI_SET
            TLog.d(TAG, "isSetAchieve: $isSetAchieve")
            views.setViewVisibility(
                IdRes.remainDaysText,
                if (isSetAchieve) View.VISIBLE else View.INVISIBLE
            )
            if (isSetAchieve) {
                views.setViewVisibility(IdRes.remainDaysLayout, View.VISIBLE)
                views.setTextViewText(IdRes.remainDaysText, goal.remainDays)
                // A remainDaysStat of exactly 1 selects the alert icon, background and accent
                // text. Any other value uses the normal set.
                if (goal.remainDaysStat == 1) {
                    views.setImageViewResource(IdRes.remainDaysIcon, Drawable2.remainDaysIconAlert)
                    views.setImageViewResource(IdRes.remainDaysBg, Drawable2.remainDaysBgAlert)
                    views.setTextColor(
                        IdRes.remainDaysText,
                        context.resources.getColor(AppWidgetColorRes.textAccent)
                    )
                } else {
                    views.setImageViewResource(IdRes.remainDaysIcon, Drawable2.remainDaysIconNormal)
                    views.setImageViewResource(IdRes.remainDaysBg, Drawable2.remainDaysBgNormal)
                    views.setTextColor(
                        IdRes.remainDaysText,
                        context.resources.getColor(AppWidgetColorRes.textPrimary)
                    )
                }
            } else {
                views.setViewVisibility(IdRes.remainDaysLayout, View.INVISIBLE)
            }
            views.setTextViewText(IdRes.goalLabel, goal.goalLabel)
            val baseLogoSizePixel =
                context.resources.getDimensionPixelSize(DimenRes.goalLogoWidth)
            val baseLogoWidthPixel =
                context.resources.getDimensionPixelSize(DimenRes.goalLogoHeight)
            // Scaling is off by default. When it is on, both dimensions go through
            // ScaleUtil.scaleSize with rate 1.42; when off, the raw dimension-resource sizes are
            // used.
            val scaleSwitch = WidgetConfigMgr.optBool("scale_battle_logo", false)
            //可选：运行时按比例缩放logo尺寸
            val defScaleRate = 1.42f
            val scaleBaseSize = if (scaleSwitch) {
                ScaleUtil.scaleSize(baseLogoSizePixel, context, baseLogoSizePixel, scaleRate = defScaleRate)
            } else {
                baseLogoSizePixel
            }
            val scaleBaseWidth = if (scaleSwitch) {
                ScaleUtil.scaleSize(baseLogoSizePixel, context, baseLogoWidthPixel, scaleRate = defScaleRate)
            } else {
                baseLogoWidthPixel
            }
            CloudInfinite.downloadBgAsync(
                context, goal.goalImage,
                views, 0, IdRes.goalImage, widgetId, WidgetImageFailedScene.BATTLE_BG,
                scaleBaseSize, scaleBaseWidth
            )
            val userName = goal.goalText?.text
            TLog.d(
                TAG,
                "userName:$userName ${goal.goalText?.color} width:(${baseLogoSizePixel}) -> ${scaleBaseSize} height:(${baseLogoWidthPixel}) -> ${scaleBaseWidth}"
            )
            views.setTextViewText(IdRes.goalText, userName)
            // When the goal text color is missing or does not parse, semi-transparent white
            // (#80FFFFFF) is used.
            views.setTextColor(
                IdRes.goalText,
                ColorUtil.parseColor(goal.goalText?.color ?: "") ?: Color.parseColor("#80FFFFFF")
            )
            val iconWidth = context.resources.getDimensionPixelSize(DimenRes.statIconWidth)
            val iconHeight = context.resources.getDimensionPixelSize(DimenRes.statIconHeight)
            CloudInfinite.downloadBgAsync(
                context, goal.statIcon,
                views, 0, IdRes.statIcon, widgetId, WidgetImageFailedScene.BATTLE_BG, iconWidth, iconHeight
            )
            if (isSetAchieve) {
                bindAchievedGoal(goal, views)
            } else {
                bindUnachievedGoal(context, goal, views, widgetId)
            }
            //处理参数 填入统计key
            val finalExtraMap = mutableMapOf(
                "scene" to "goal",
            ).apply {
                if (extraParams != null) {
                    putAll(extraParams)
                }
            }
            // The goal card uses scene "goal" and request code widgetId + 11101. For example,
            // widget 4 gets 11105.
            val uri = goal.jumpUrl.buildJumpUri(reply?.statCookie, finalExtraMap)
            val req = widgetId + 11101
            AppWidgetHelper.bindOnOnClick(context, views, IdRes.goalLayout, req, uri)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Binds the left side in two steps: first the footer launch button, then the record list. It
     * does no error handling of its own, but bindRecordList catches its own errors.
     */
    fun bindLeftPart(
        context: Context,
        views: RemoteViews,
        widgetId: Int,
        reply: BattleWidgetReply?,
        extraParams: Map<String, String>? = null
    ) {
        val records = reply?.info?.records
        val footBtn = records?.button
        val recordList: List<BRWidgetRecord>? = records?.records
        // The footer button shows only when the list is null or empty and the button has non-empty
        // text. In every other case it is hidden.
        val sufText = footBtn?.text
        //有列表的时候不显示底部footer
        if ((recordList.isNullOrEmpty()) && footBtn != null && sufText != null && sufText.isNotEmpty()) {
            views.setViewVisibility(IdRes.launchButtonLayout, View.VISIBLE)
            bindButton(context, views, reply?.statCookie, footBtn, widgetId, extraParams)
        } else {
            views.setViewVisibility(IdRes.launchButtonLayout, View.GONE)
        }
        bindRecordList(context, views, widgetId, reply, extraParams)
    }

    /**
     * Builds a manual-refresh broadcast for this widget, updates the refresh icon, and attaches
     * the broadcast only when not loading.
     */
    fun bindNormalLayoutRefresh(
        context: Context,
        widgetId: Int,
        views: RemoteViews,
        isLoading: Boolean
    ) {
        val reqCode =
            widgetId + REFRESH_BTN_REQ_CODE_WHITE
        val intent = AppWidgetHelper.getRefreshIntent(
            context,
            WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD
        )
        intent.putExtra("from", "manual")
        intent.putExtra("widgetId", widgetId)
        intent.putExtra("widget_type_ordinal", WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD.ordinal)
        intent.putExtra("extra", Gson().toJson(mapOf("origin" to "normal")))
        // The PendingIntent request code is widgetId * 11 + reqCode. For example, widget 5 gives
        // reqCode 11115 and request code 55 + 11115 = 11170. FLAG_CANCEL_CURRENT replaces any
        // earlier PendingIntent with the same request code, and FLAG_IMMUTABLE satisfies the
        // mutability flag that Android 12 and later require.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            widgetId * 11 + reqCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        )
        // The icon is updated before the click is bound, so loading and idle states each get their
        // matching icon.
        showRefreshStatus(context, views, isLoading)
        TLog.e(
            TAG,
            "bindNormalLayoutRefresh isLoading: $isLoading reqCode: $reqCode for refresh_layout"
        )
        // While loading, the click is cleared so taps do nothing; the PendingIntent built above is
        // then not used.
        if (isLoading) {
            views.setOnClickPendingIntent(
                IdRes.refreshLayout,
                null
            )
        } else {
            views.setOnClickPendingIntent(
                IdRes.refreshLayout,
                pendingIntent
            )
        }
    }
}
