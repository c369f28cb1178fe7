/*
 * Builds the RemoteViews for a home-screen widget that combines a friend page and a battle page,
 * and tracks which page is current. Callers choose the page with getPageWidget or getStoredWidget,
 * which read the ordinal saved under CUR_WIDGET. They then fill the views with bindFriendWidget or
 * bindBattleWidget and wire the tab buttons with bindPageWidgetAction. Images load either through
 * one CloudInfinite async download per view or through one batched download in syncDownload, whose
 * main-thread callback checks the stored page again before pushing bitmaps. The same RemoteViews
 * instance is changed throughout and handed back, so later calls overwrite earlier settings on the
 * same view ids.
 */
package com.alletia.cyriren.appwidget.combine

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.LayoutDirection
import android.view.View
import android.widget.RemoteViews
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.DrawableRes
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.UserActionReceiver
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.base.WidgetMsg
import com.alletia.cyriren.appwidget.battle.Battle
import com.alletia.cyriren.appwidget.battle.BattleWidgetHelper
import com.alletia.cyriren.appwidget.friend.WidgetActivity
import com.alletia.cyriren.appwidget.friend.WidgetReply
import com.alletia.cyriren.appwidget.util.ColorUtil
import com.alletia.cyriren.appwidget.util.PageUtil
import com.alletia.cyriren.utils.MMKVUtil

object CombineWidgetHelper {
    private const val TAG = "CombineWidgetHelper"

    /**
     * Tab names sent as the "common_page_index" extra by bindPageWidgetAction and matched in
     * isTabChanged and getPageWidget.
     */
    const val PAGE_TAB_FRIEND = "friend_tab"
    const val PAGE_TAB_BATTLE = "battle_tab"
    /**
     * MMKV key that holds the ordinal of the current WidgetInternalType; getStoredWidget reads it,
     * while getPageWidget and markDefaultWidgetView write it.
     */
    const val CUR_WIDGET = "cur_widget"

    /**
     * Sent as the "sub_type" value in the battle widget's jump parameters and in its extParams.
     */
    const val COMBINE_WIDGET_ID = "merge_friend_battle"

    const val REQ_CODE_SMART_WIDGET_PAGINATION = 4444
    const val REQ_CODE_CLOSE_CARD = 4600
    const val REQ_CODE_LEISURE_MODE_WELCOME_PAGINATION = 4777
    const val REQ_CODE_LEISURE_MODE_ONLINE_FRIENDS_PAGINATION = 4555
    const val REQ_CODE_SMART_WIDGET_CARD_JUMP_PAGINATION = 4850
    const val REQ_CODE_SMART_WIDGET_CARD_JUMP = 4860
    const val REQ_CODE_OPERATE_CARD = 4800

    const val PAGE_TAB_SMART = "smart_widget_tab"
    const val PAGE_TAB_SMART_JUMP = "smart_widget_jump"
    /**
     * Added to the widget id for the battle root click's request code, so widget 12 gets request
     * code 4122.
     */
    const val ALL_IN_ONE_BATTLE_GLOBAL_LAYOUT_REQ_CODE = 4110

    private fun getWidgetMsg(
        widgetMsgs: Map<String, WidgetMsg>?, key: String
    ): WidgetMsg? {
        // Returns null when the map is null or lacks the key.
        return widgetMsgs?.get(key)
    }

    private fun getBattleRedDotMsg(
        widgetMsgs: Map<String, WidgetMsg>?, type: WidgetInternalType
    ): WidgetMsg? {
        // Returns the message under key "16" only when its reddot is exactly 1 and the battle page
        // is not the one shown, so a dot is never set for the current tab.
        val msg = getWidgetMsg(widgetMsgs, "16")
        return msg.takeIf { it?.reddot == 1 && type != WidgetInternalType.TYPE_BATTLE_RECORD }
    }

    private fun getFriendRedDotMsg(
        widgetMsgs: Map<String, WidgetMsg>?, type: WidgetInternalType
    ): WidgetMsg? {
        // Same rule for key "2": the friend dot is suppressed while the friend page is current.
        val msg = widgetMsgs?.get("2")
        return msg.takeIf { it?.reddot == 1 && type != WidgetInternalType.TYPE_FRIEND_4x2 }
    }

    private fun downloadActivityImage(
        activity: WidgetActivity?, appContext: Context, remoteViews: RemoteViews, widgetId: Int
    ) {
        // Does nothing when the activity or its img is null or empty; otherwise loads the image
        // into the title badge view, passing ActivityImageCallback.
        activity?.img?.also { giftIcon ->
            if (giftIcon.isNotEmpty()) {
                com.alletia.avif.CloudInfinite.downloadBgAsync(
                    appContext,
                    giftIcon,
                    remoteViews,
                    1,
                    IdRes.WIDGET_STAT_TITLE_BADGE,
                    widgetId,
                    WidgetImageFailedScene.FRIEND_LIST_AVATAR,
                    null, null, null, null,
                    ActivityImageCallback()
                )
            }
        }
    }

    private fun downloadBigBackground(
        reply: WidgetReply?, widgetId: Int, appContext: Context, remoteViews: RemoteViews,
    ) {
        // A null reply, config or background falls back to "", which takes the error-log branch
        // instead of downloading.
        val configBigBg = reply?.config?.bigBackground ?: ""
        TLog.d(TAG, "async download large friend widget($widgetId) configBigBg:$configBigBg")
        if (configBigBg.isNotEmpty()) {
            val widthPixel = appContext.resources.getDimensionPixelSize(DimenRes.WIDGET_FRIEND_BIG_BG_WIDTH)
            com.alletia.avif.CloudInfinite.downloadBgAsync(
                appContext,
                configBigBg,
                remoteViews,
                widthPixel,
                IdRes.WIDGET_MAIN_BACKGROUND_IMG,
                widgetId,
                WidgetImageFailedScene.FRIEND_BG,
                null, null, null, null,
                BigBackgroundCallback()
            )
        } else {
            TLog.e(TAG, "large friend widget($widgetId) configBigBg is empty")
        }
    }

    // 下载右图，并设置 AppWidget 视图
    private fun downloadRightImage(
        reply: WidgetReply?, widgetId: Int, appContext: Context, remoteViews: RemoteViews
    ) {
        // Only the first image layer is used; a null or empty list gives "" and the download is
        // skipped.
        val rightImg = reply?.config?.imageLayers?.firstOrNull() ?: ""
        // The same dimension is passed as both width and height of the right image.
        val dimen = appContext.resources.getDimensionPixelSize(DimenRes.FRIEND_IMG_SIZE)
        TLog.d(TAG, "async download common info img($widgetId) rightImg:$rightImg")
        if (rightImg.isNotEmpty()) {
            com.alletia.avif.CloudInfinite.downloadBgAsync(
                appContext,
                rightImg,
                remoteViews, 1, IdRes.small_image_view, widgetId,
                WidgetImageFailedScene.FRIEND_BG, dimen, dimen, null, null,
                RightImageCallback()
            )
        } else {
            TLog.e(TAG, "common info img widget($widgetId)   is empty")
        }
    }

    /**
     * activity 信息：包括行动名称，文字颜色，小红点，行动图片
     */
    private fun bindActivityInfo(
        appContext: Context,
        remoteViews: RemoteViews,
        reply: WidgetReply?,
        widgetId: Int
    ) {

        // The pane is hidden when reply or activity is null, but the later steps still run with
        // null-safe defaults, so the dot and title text get cleared.
        val activity: WidgetActivity? = reply?.activity
        if (activity == null) {
            remoteViews.setViewVisibility(IdRes.WIDGET_TITLE_PANE, View.GONE)
        } else {
            remoteViews.setViewVisibility(IdRes.WIDGET_TITLE_PANE, View.VISIBLE)
        }
        // 绑定行动名称
        val activityNameColor = activity?.nameColor ?: ""
        // parseColor can return null, for example on the "" used when the activity is missing; the
        // text color then keeps whatever value it had before.
        val nameColor = ColorUtil.parseColor(activityNameColor)
        nameColor?.also {
            remoteViews.setTextColor(IdRes.WIDGET_TITLE_TEXT, it)
        }
        // 绑定行动小红点
        if (activity?.redDot == 1) {
            remoteViews.setViewVisibility(IdRes.WIDGET_RED_POINT, View.VISIBLE)
        } else {
            remoteViews.setViewVisibility(IdRes.WIDGET_RED_POINT, View.GONE)
        }

        // 绑定行动名称文本
        val nameText = activity?.name
        // apply returns the non-null string, so the elvis branch runs only when name is null and
        // then clears the title text.
        nameText?.apply {
            remoteViews.setTextViewText(IdRes.WIDGET_TITLE_TEXT, this)
        } ?: remoteViews.setTextViewText(IdRes.WIDGET_TITLE_TEXT, "")
        // The config flag defaults to true and picks one batched syncDownload, which also covers
        // the user stat icon and pushes one update. Otherwise three separate async downloads run,
        // each with its own callback.
        if (WidgetConfigMgr.optBool("sync_download_bg", true)) {
            syncDownload(appContext, remoteViews, reply, widgetId)
        } else {
            downloadActivityImage(activity, appContext, remoteViews, widgetId)
            downloadBigBackground(reply, widgetId, appContext, remoteViews)
            downloadRightImage(reply, widgetId, appContext, remoteViews)
        }
    }

    /**
     * Shows each tab's dot only when that tab has an unread message and is not current. Example:
     * on TYPE_BATTLE_RECORD with both "2" and "16" at reddot 1, the friend dot is visible and the
     * battle dot is gone.
     */
    fun processRedDot(
        remoteViews: RemoteViews, reply: BaseWidgetReply?, type: WidgetInternalType
    ) {
        val redMsg = reply?.config?.widgetMsgs
        val friendRedDot = getFriendRedDotMsg(redMsg, type)
        remoteViews.setViewVisibility(IdRes.widget_friend_red_dot, if (friendRedDot != null) View.VISIBLE else View.GONE)
        TLog.d(TAG, "processRedDot: friend tab red dot = $friendRedDot msgId:${friendRedDot?.msgId}")
        val battleRedDot = getBattleRedDotMsg(redMsg, type)
        remoteViews.setViewVisibility(IdRes.widget_battle_red_dot, if (battleRedDot != null) View.VISIBLE else View.GONE)
        TLog.d(TAG, "processReddot: battle tab red dot = $battleRedDot msgId:${battleRedDot?.msgId}")
    }

    fun bindPagerUI(pageIndex: WidgetInternalType, remoteViews: RemoteViews) {
        TLog.d(TAG, "bindPagerUI pageIndex:$pageIndex")
        // The friend page lights the friend indicator and the battle record page lights the battle
        // one. Any other type keeps the friend indicator frame visible with both images off.
        // INVISIBLE rather than GONE keeps the hidden indicator's layout space.
        if (pageIndex == WidgetInternalType.TYPE_FRIEND_4x2) {
            remoteViews.setViewVisibility(IdRes.widget_friend_indicator, View.VISIBLE)
            remoteViews.setImageViewResource(IdRes.widget_friend_indicator_img, DrawableRes.FRIEND_INDICATOR_ON_IMG)
            remoteViews.setViewVisibility(IdRes.widget_battle_indicator, View.INVISIBLE)
            remoteViews.setImageViewResource(IdRes.widget_battle_img, DrawableRes.BATTLE_INDICATOR_OFF_IMG)
        } else if (pageIndex == WidgetInternalType.TYPE_BATTLE_RECORD) {
            remoteViews.setViewVisibility(IdRes.widget_friend_indicator, View.INVISIBLE)
            remoteViews.setImageViewResource(IdRes.widget_friend_indicator_img, DrawableRes.FRIEND_INDICATOR_OFF_IMG)
            remoteViews.setViewVisibility(IdRes.widget_battle_indicator, View.VISIBLE)
            remoteViews.setImageViewResource(IdRes.widget_battle_img, DrawableRes.BATTLE_INDICATOR_ON_IMG)
        } else {
            remoteViews.setViewVisibility(IdRes.widget_friend_indicator, View.VISIBLE)
            remoteViews.setImageViewResource(IdRes.widget_friend_indicator_img, DrawableRes.FRIEND_INDICATOR_OFF_IMG)
            remoteViews.setViewVisibility(IdRes.widget_battle_indicator, View.INVISIBLE)
            remoteViews.setImageViewResource(IdRes.widget_battle_img, DrawableRes.BATTLE_INDICATOR_OFF_IMG)
        }
    }

    private fun hasImageLayers(reply: WidgetReply?): Boolean {
        // False when reply, config or imageLayers is null or empty.
        return reply?.config?.imageLayers?.isNotEmpty() ?: false
    }

    fun setUpFriendWidgetLayoutDirection(remoteViews: RemoteViews, combineWidget: Boolean, isLeisureMode: Boolean) {
        // Only ever sets LTR; when no branch applies, the direction from the layout or from an
        // earlier call on the same RemoteViews stays. Leisure mode takes precedence over both
        // config flags. setInt calls View.setLayoutDirection by name.
        if (isLeisureMode) {
            remoteViews.setInt(
                IdRes.WIDGET_CONTENT_VIEW, "setLayoutDirection", LayoutDirection.LTR
            )
        } else if (combineWidget) {
            if (WidgetConfigMgr.optBool("combine_left_to_right", false)) {
                remoteViews.setInt(IdRes.WIDGET_CONTENT_VIEW, "setLayoutDirection", LayoutDirection.LTR)
            }
        } else {
            if (WidgetConfigMgr.friendWidgetLayoutLtr()) {
                remoteViews.setInt(IdRes.WIDGET_CONTENT_VIEW, "setLayoutDirection", LayoutDirection.LTR)
            }
        }
    }

    /**
     * 绑定互动Widget（点击事件，list，大背景图，右图）
     */
    fun bindFriendWidget(
        context: Context,
        widgetId: Int,
        reply: WidgetReply?,
        showLoadingStatus: Boolean,
        remoteViews: RemoteViews,
        isLeisureMode: Boolean,
        isWelcomeMode: Boolean,
        bundle: Bundle? = null
    ): RemoteViews {
        val type = WidgetInternalType.TYPE_FRIEND_4x2
        TLog.d(TAG, "$type bindContentView isLeisureMode:$isLeisureMode")
        remoteViews.setViewVisibility(IdRes.center_title, View.VISIBLE)
        // Runs before the loading check, so the title, dot and image downloads are bound in both
        // the loading and the normal state.
        bindActivityInfo(context, remoteViews, reply, widgetId)

        // The loading state binds only the refresh event, with its last flag true, and skips
        // lists, clicks, cards and the online-friends row.
        if (showLoadingStatus) {
            TLog.d(TAG, "$type showLoadingStatus bindNormalLayoutRefresh $reply")
            AppWidgetHelper.bindRefreshEvent(context, widgetId, remoteViews, type, false, true)
        } else {
            // The refresh button is hidden in both modes; leisure mode also hides the art word and
            // the multi-pref button.
            if (isLeisureMode) {
                remoteViews.setViewVisibility(IdRes.WIDGET_LEFT_ART_WORD, View.GONE)
                remoteViews.setViewVisibility(IdRes.widget_multi_pref_btn, View.GONE)
                remoteViews.setViewVisibility(IdRes.friend_refresh_button, View.GONE)
            } else {
                remoteViews.setViewVisibility(IdRes.WIDGET_LEFT_ART_WORD, View.VISIBLE)
                remoteViews.setViewVisibility(IdRes.widget_multi_pref_btn, View.VISIBLE)
                remoteViews.setViewVisibility(IdRes.friend_refresh_button, View.GONE)
            }
            // Leisure mode skips the friend list; the online-friends row further down is used
            // instead when the smart widget is enabled.
            if (!isLeisureMode) {
                reply?.apply {
                    AppWidgetHelper.bindListView(context, remoteViews, widgetId, this)
                }
            }
            // The scene extra reaches only the UNIVERSAL open-game binding. Leisure mode takes
            // precedence over the smart-widget flag, and otherwise the map stays empty.
            val extParams = mutableMapOf<String, String>()
            when {
                isLeisureMode -> {
                    extParams["scene"] = "accompany_hide"
                }

                WidgetConfigMgr.enableSmartWidget() -> {
                    extParams["scene"] = "accompany_friend"
                }

                else -> {}
            }
            // Welcome mode replaces both open-game clicks with a pagination action on center_title
            // tagged "welcome_mode".
            if (!isWelcomeMode) {
                // The two open-game bindings differ by scene and by the offset added to widgetId.
                AppWidgetHelper.bindOpenGameEvent(
                    context, widgetId + 133344, false,
                    remoteViews, AppWidgetHelper.OpenGameScene.ACTIVITY, reply, false
                )
                AppWidgetHelper.bindOpenGameEvent(
                    context, widgetId + 133341, false,
                    remoteViews, AppWidgetHelper.OpenGameScene.UNIVERSAL, reply, false, extParams
                )
            } else {
                SmartWidgetHelper.bindPageWidgetAction(
                    context,
                    remoteViews,
                    widgetId,
                    REQ_CODE_LEISURE_MODE_WELCOME_PAGINATION,
                    type,
                    IdRes.center_title,
                    false,
                    "welcome_mode"
                )
            }
            // 绑定刷新按钮的点击事件
            AppWidgetHelper.bindRefreshEvent(context, widgetId, remoteViews, type, false, false)

            // small_image_view is visible exactly when the reply has an image layer, matching the
            // right-image download, which reads the first layer.
            if (hasImageLayers(reply)) {
                remoteViews.setViewVisibility(IdRes.small_image_view, View.VISIBLE)
            } else {
                remoteViews.setViewVisibility(IdRes.small_image_view, View.GONE)
            }
            // also returns the list, so the elvis hides card_pane only when card is null or empty.
            reply?.card?.takeIf { it.isNotEmpty() }?.also {
                SmartWidgetHelper.bindCardViews(context, widgetId, remoteViews, reply, bundle)
            } ?: remoteViews.setViewVisibility(IdRes.card_pane, View.GONE)

            // The online-friends row needs both the smart widget and leisure mode. Otherwise it is
            // hidden, so a row bound earlier on the same views does not linger.
            if (WidgetConfigMgr.enableSmartWidget() && isLeisureMode) {
                bindLeisureOnlineFriendsView(context, widgetId, remoteViews, reply)
            } else {
                remoteViews.setViewVisibility(IdRes.leisure_online_friends_root, View.GONE)
            }
        }
        return remoteViews
    }

    fun bindLeisureOnlineFriendsView(context: Context, widgetId: Int, remoteViews: RemoteViews, reply: WidgetReply?) {
        // Any Throwable is logged and swallowed, leaving the views in whatever state they reached
        // before the failure.
        try {
            val friends = reply?.friends?.list
            // A null or empty list hides the row and returns before the click is bound.
            if (friends.isNullOrEmpty()) {
                remoteViews.setViewVisibility(IdRes.leisure_online_friends_root, View.GONE)
                return
            } else {
                remoteViews.setViewVisibility(IdRes.leisure_online_friends_root, View.VISIBLE)
            }
            SmartWidgetHelper.bindPageWidgetAction(
                context,
                remoteViews,
                widgetId,
                REQ_CODE_LEISURE_MODE_ONLINE_FRIENDS_PAGINATION,
                WidgetInternalType.TYPE_FRIEND_4x2,
                IdRes.leisure_online_friends_root,
                true,
                "leisure_online_friends"
            )
            // There are two avatar slots; take(imageIds.size) caps the friends at two, so
            // imageIds[index] stays in range.
            val imageIds = listOf(
                IdRes.leisure_online_firend_avatar_1,
                IdRes.leisure_online_firend_avatar_2,
            )
            val widthPixel = context.resources.getDimensionPixelSize(DimenRes.FRIEND_HEAD_ICON_SIZE)
            // Half the avatar size, for example 40 px gives 20, passed as the task's fifth
            // argument.
            val offset = widthPixel / 2
            val downloadImgs = friends.take(imageIds.size)
            // An empty avatar path hides its slot and yields null, which mapIndexedNotNull drops.
            // Example: avatars "" and "b" hide slot 1 and produce one task for slot 2.
            val downloadTasks = downloadImgs.mapIndexedNotNull { index, friend ->
                val avatarPath = friend.avatar
                if (avatarPath.isEmpty()) {
                    remoteViews.setViewVisibility(imageIds[index], View.GONE)
                    null
                } else {
                    remoteViews.setViewVisibility(imageIds[index], View.VISIBLE)
                    com.alletia.avif.CloudInfinite.ImageDownloadTask(
                        avatarPath,
                        imageIds[index],
                        widthPixel,
                        widthPixel,
                        offset,
                        WidgetImageFailedScene.FRIEND_BG
                    )
                }
            }
            // hide avatar slots that have no friend to show
            for (i in friends.size until imageIds.size) {
                // With one friend the range covers only index 1; with two or more friends it is
                // empty and nothing is hidden here.
                remoteViews.setViewVisibility(imageIds[i], View.GONE)
            }
            // With no tasks, nothing is downloaded and no update is pushed here; the visibility
            // changes reach the widget only when the caller pushes remoteViews.
            if (downloadTasks.isEmpty()) {
                return
            }
            // The callback gets a map from view id to bitmap, where a value may be null. Posting
            // to the main looper runs setImageViewBitmap and customUpdateWidget on the main
            // thread, and then the whole RemoteViews is pushed for this widget.
            com.alletia.avif.CloudInfinite.syncConcurrentDownload(context, downloadTasks) { bitmapMap ->
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    for ((id, bitmap) in bitmapMap) {
                        bitmap?.also {
                            remoteViews.setImageViewBitmap(id, bitmap)
                        }
                    }
                    com.alletia.cyriren.appwidget.AppWidgetHelper.customUpdateWidget(context, widgetId, remoteViews)
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            TLog.e(TAG, "bindLeisureOnlineFriends: $ex")
        }
    }

    /**
     * 绑定战斗widget（点击事件，loading，大背景图，左图等直接使用）
     */
    fun bindBattleWidget(
        context: Context,
        appWidgetId: Int,
        reply: BaseWidgetReply?,
        showLoadingStatus: Boolean,
        remoteViews: RemoteViews
    ): RemoteViews {
        // Used only in the log line below.
        val type = WidgetInternalType.TYPE_FRIEND_4x2
        // 点击事件
        val jumpData = reply?.config?.defaultJump
        // Combines the config's default jump with the reply's statCookie and the from and sub_type
        // parameters.
        val jumpUri = AppWidgetHelper.getFinalJumpUri(
            jumpData, reply?.statCookie, mapOf(
                "from" to "global",
                "sub_type" to COMBINE_WIDGET_ID
            )
        )

        // Bound before the loading check, so the root stays clickable while loading.
        AppWidgetHelper.bindOnOnClick(
            context,
            remoteViews,
            IdRes.base_widget_root,
            appWidgetId + ALL_IN_ONE_BATTLE_GLOBAL_LAYOUT_REQ_CODE,
            jumpUri
        )

        // The loading state pushes the views at once through AppWidgetManager and returns before
        // the background and battle info are bound.
        if (showLoadingStatus) {
            TLog.w(TAG, "$type showLoadingStatus bindNormalLayoutRefresh")
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews)
            return remoteViews
        }
        // 加载背景
        val bigBg = reply?.config?.bigBackground
        // A null or empty URL falls back to the bundled drawable, set right away.
        if (!bigBg.isNullOrEmpty()) {
            val widthPixel = context.resources.getDimensionPixelSize(DimenRes.WIDGET_BATTLE_BIG_BG_WIDTH)
            com.alletia.avif.CloudInfinite.downloadBgAsync(
                context,
                bigBg,
                remoteViews,
                widthPixel,
                IdRes.WIDGET_BATTLE_BACKGROUND_IMG,
                appWidgetId,
                WidgetImageFailedScene.BATTLE_BG,
                null, null, null, null, BattleBackgroundCallback
            )
        } else {
            TLog.d(TAG, "battle bg is empty")
            remoteViews.setImageViewResource(IdRes.WIDGET_BATTLE_BACKGROUND_IMG, DrawableRes.pt_widget_battle_bg)
        }
        BattleWidgetHelper.bindNormalLayoutRefresh(context, appWidgetId, remoteViews, false)
        val extParams = mapOf(
            "sub_type" to COMBINE_WIDGET_ID
        )
        // The reply must be null or a Battle.BattleWidgetReply; any other subtype throws
        // ClassCastException here.
        val battleReply = reply as Battle.BattleWidgetReply?
        BattleWidgetHelper.bindBaseInfo(
            context, remoteViews, appWidgetId, battleReply, extParams
        )
        BattleWidgetHelper.bindLeftPart(context, remoteViews, appWidgetId, battleReply, extParams)
        return remoteViews
    }

    /**
     * 获取配置的pageindex
     */
    fun getStoredWidget(): WidgetInternalType {
        val defaultWidgetType = WidgetInternalType.TYPE_FRIEND_4x2
        // Defaults to the friend ordinal when nothing is stored.
        val storePageIndex = MMKVUtil.decodeInt(CUR_WIDGET, defaultWidgetType.ordinal)
        // With both flags off, friend is returned and the stored value is only logged.
        if (WidgetConfigMgr.combineWidget() || WidgetConfigMgr.enableSmartWidget()) {
            // Example: with the smart widget off and combine on, a stored ordinal past
            // TYPE_COMMERCIAL falls back to friend; with the smart widget on, the stored ordinal
            // indexes entries directly and must be in range.
            if (!WidgetConfigMgr.enableSmartWidget() && storePageIndex > WidgetInternalType.TYPE_COMMERCIAL.ordinal) {
                return defaultWidgetType
            }
            return WidgetInternalType.entries[storePageIndex]
        } else {
            TLog.i(TAG, "getStoredWidget: combineWidget is false, force return friend type, store widget:$storePageIndex")
            return defaultWidgetType
        }
    }

    fun markDefaultWidgetView(widgetInternalType: WidgetInternalType) {
        // Nothing is saved while the smart widget is enabled, so CUR_WIDGET keeps its earlier
        // value.
        if (WidgetConfigMgr.enableSmartWidget()) {
            return
        }
        MMKVUtil.encodeInt(CUR_WIDGET, widgetInternalType.ordinal)
    }

    // 根据当前widget和跳转参数判断是不是“带有tabswitch。数据刷新的paging操作”
    fun isCombinePagingWidget(from: String, internalType: WidgetInternalType?): Boolean {
        // True only when PageUtil accepts from as a page action and the type is the friend page.
        return PageUtil.isPageAction(from) && internalType == WidgetInternalType.TYPE_FRIEND_4x2
    }

    /**
     * 绑定tab切换事件
     */
    fun bindPageWidgetAction(
        context: Context,
        remoteViews: RemoteViews,
        appWidgetId: Int,
        internalType: WidgetInternalType,
        reply: BaseWidgetReply?
    ) {
        // These use the same keys as the red-dot helpers. Their msgIds go into the "id" extra,
        // which is null when a message is absent.
        val widgetMsgs = reply?.config?.widgetMsgs
        val battleMsgData = getWidgetMsg(widgetMsgs, "16")
        val friendMsgData = getWidgetMsg(widgetMsgs, "2")

        // 绑定去互动页
        val intent = Intent(context, UserActionReceiver::class.java)
        intent.action = "com.alletia.cyriren.page_action"
        intent.putExtra("widget_type_ordinal", WidgetInternalType.TYPE_FRIEND_4x2.ordinal)
        intent.putExtra("widgetId", appWidgetId)
        intent.putExtra("from", "page_action")
        intent.putExtra("common_page_index", PAGE_TAB_FRIEND)
        intent.putExtra("page_index", 2)
        intent.putExtra("id", friendMsgData?.msgId)
        // Both intents share action and component, and PendingIntent matching ignores extras, so
        // the offsets keep them apart: widget 5 gets codes 4116 and 4227. FLAG_CANCEL_CURRENT
        // drops an older PendingIntent with the same code, so the new extras take effect.
        val friendPendingIntent =
            PendingIntent.getBroadcast(
                context,
                appWidgetId + 4111,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        remoteViews.setOnClickPendingIntent(IdRes.widget_friend_button, friendPendingIntent)

        // 绑定去战斗页
        intent.putExtra("common_page_index", PAGE_TAB_BATTLE)
        intent.putExtra("page_index", 16)
        intent.putExtra("id", battleMsgData?.msgId)
        val battlePendingIntent =
            PendingIntent.getBroadcast(
                context,
                appWidgetId + 4222,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        remoteViews.setOnClickPendingIntent(IdRes.widget_battle_button, battlePendingIntent)

        // 指示器的样式
        bindPagerUI(internalType, remoteViews)

        // 设置红点
        processRedDot(remoteViews, reply, internalType)
    }

    fun isTabChanged(intent: Intent?): Boolean {
        // A missing intent or extra becomes "", which matches no tab.
        val paging = intent?.getStringExtra("from") ?: ""
        val pageIndex = intent?.getStringExtra("common_page_index") ?: ""
        val curWidget = getStoredWidget()
        // Example: "battle_tab" while friend is stored gives true, and "friend_tab" while friend
        // is stored gives false. A from of "smart_widget_page_action" alone makes the result true.
        val tabChanged = when {
            (pageIndex == PAGE_TAB_FRIEND) && (curWidget != WidgetInternalType.TYPE_FRIEND_4x2) -> true
            (pageIndex == PAGE_TAB_BATTLE) && (curWidget != WidgetInternalType.TYPE_BATTLE_RECORD) -> true
            else -> false
        } || (paging == "smart_widget_page_action")
        TLog.d(
            TAG,
            "isTabChanged: from:$paging pageIndex:$pageIndex curWidget:$curWidget isPageChanged:${paging == "smart_widget_page_action"}"
        )
        return tabChanged
    }

    fun getPageWidget(intent: Intent?): WidgetInternalType {
        // With both flags off, the intent is ignored and friend is forced and persisted.
        if (!WidgetConfigMgr.combineWidget() && !WidgetConfigMgr.enableSmartWidget()) {
            val widgetInternalType = WidgetInternalType.TYPE_FRIEND_4x2
            MMKVUtil.encodeInt(CUR_WIDGET, widgetInternalType.ordinal)
            TLog.d(TAG, "getPageWidget: combine widget disabled, return friend type")
            return widgetInternalType
        }
        val paging = intent?.getStringExtra("from") ?: ""
        val subType = intent?.getStringExtra("sub_type") ?: ""
        // Intents with sub_type "net_req" are not treated as paging, so a network-triggered
        // refresh keeps the stored page.
        val isFromNetReq = subType == "net_req"
        val pageIndex = intent?.getStringExtra("common_page_index") ?: ""
        val curWidget = getStoredWidget()
        TLog.d(
            TAG,
            "getPageWidget from:$paging" +
                " subType:$subType pageIndex:$pageIndex curWidget:$curWidget" +
                " enableSmartWidget:${WidgetConfigMgr.enableSmartWidget()}" +
                " isFromNetReq:$isFromNetReq"
        )
        return if (PageUtil.isPageAction(paging) && !isFromNetReq) {
            // The smart path reads widget_type_ordinal, defaulting to friend. When getWidgetType
            // returns null, the stored page is used. The result is not persisted here.
            if (WidgetConfigMgr.enableSmartWidget()) {
                val jumpType = WidgetInternalType.TYPE_FRIEND_4x2.ordinal
                val intExtra = intent?.getIntExtra("widget_type_ordinal", jumpType) ?: jumpType
                val jumpPageIndex = AppWidgetHelper.getWidgetType(intExtra)
                TLog.d(TAG, "getSmartPageWidget return: $curWidget jumpType:$jumpPageIndex")
                jumpPageIndex ?: curWidget
            } else {
                // Unknown or missing tab strings fall back to friend. The choice is saved, so
                // "battle_tab" stores the TYPE_BATTLE_RECORD ordinal.
                val widgetInternalType = when (pageIndex) {
                    PAGE_TAB_FRIEND -> WidgetInternalType.TYPE_FRIEND_4x2
                    PAGE_TAB_BATTLE -> WidgetInternalType.TYPE_BATTLE_RECORD
                    else -> WidgetInternalType.TYPE_FRIEND_4x2
                }
                MMKVUtil.encodeInt(CUR_WIDGET, widgetInternalType.ordinal)
                widgetInternalType
            }
        } else {
            TLog.d(TAG, "getPageWidget: not paging action from:$paging curWidget:$curWidget")
            curWidget
        }
    }

    fun syncDownload(context: Context, remoteView: RemoteViews, reply: WidgetReply?, widgetId: Int) {
        // Every missing field becomes "" and is left out of the batch below.
        val confBg = reply?.config?.bigBackground ?: ""
        val activityImg = reply?.activity?.img ?: ""
        val rightImg = reply?.config?.imageLayers?.firstOrNull() ?: ""
        val messageBg = reply?.card?.firstOrNull()?.messageCard?.bgImage
        val userStatIcon: String = reply?.friends?.userStatIcon ?: ""
        val downloadList = mutableListOf<com.alletia.avif.CloudInfinite.ImageDownloadTask>()
        // Unlike the other tasks, the background task gives null for both size arguments and puts
        // the big-background width in the fifth position.
        if (confBg.isNotEmpty()) {
            downloadList += com.alletia.avif.CloudInfinite.ImageDownloadTask(
                confBg, IdRes.WIDGET_MAIN_BACKGROUND_IMG, null, null,
                context.resources.getDimensionPixelSize(DimenRes.WIDGET_FRIEND_BIG_BG_WIDTH),
                WidgetImageFailedScene.FRIEND_BG
            )
        }
        if (activityImg.isNotEmpty()) {
            val giftWidth = context.resources.getDimensionPixelSize(DimenRes.FRIEND_GIFT_ICON_SIZE)
            downloadList += com.alletia.avif.CloudInfinite.ImageDownloadTask(
                activityImg, IdRes.WIDGET_STAT_TITLE_BADGE,
                giftWidth, giftWidth, 1,
                WidgetImageFailedScene.FRIEND_BADGE
            )
        }
        if (rightImg.isNotEmpty()) {
            val rightImageWidth = context.resources.getDimensionPixelSize(DimenRes.FRIEND_IMG_SIZE)
            downloadList += com.alletia.avif.CloudInfinite.ImageDownloadTask(
                rightImg, IdRes.small_image_view,
                rightImageWidth, rightImageWidth, 1,
                WidgetImageFailedScene.FRIEND_BADGE
            )
        }
        // The stat icon's visibility is set now, before the download finishes. INVISIBLE keeps its
        // space when there is no icon.
        if (userStatIcon.isNotEmpty()) {
            val statIconWidth = context.resources.getDimensionPixelSize(DimenRes.STAT_ICON_SIZE)
            downloadList += com.alletia.avif.CloudInfinite.ImageDownloadTask(
                userStatIcon, IdRes.WIDGET_USER_STAT_ICON,
                statIconWidth, statIconWidth, 0,
                WidgetImageFailedScene.FRIEND_BADGE
            )
            remoteView.setViewVisibility(IdRes.WIDGET_USER_STAT_ICON, View.VISIBLE)
        } else {
            remoteView.setViewVisibility(IdRes.WIDGET_USER_STAT_ICON, View.INVISIBLE)
        }
        // Hands the downloader a read-only copy of the collected tasks.
        val allDownloadList = downloadList.toList()
        com.alletia.avif.CloudInfinite.syncConcurrentDownload(
            context,
            allDownloadList
        ) { bitmaps ->
            val localStoreWidget = getStoredWidget()
            TLog.d(TAG, "syncDownloadBG concurrent download completed, localIndex:$localStoreWidget bg:${bitmaps[IdRes.WIDGET_MAIN_BACKGROUND_IMG]?.byteCount} giftIcon:${bitmaps[IdRes.WIDGET_STAT_TITLE_BADGE]?.byteCount} rightImgBmp:${bitmaps[IdRes.small_image_view]?.byteCount} userStatIcon:${bitmaps[IdRes.WIDGET_USER_STAT_ICON]?.byteCount}")
            val handle = Handler(Looper.getMainLooper())

            // Smart mode accepts the friend and leisure pages; otherwise only the friend page is
            // accepted. Null bitmaps are skipped, so those views keep their previous images.
            if (WidgetConfigMgr.enableSmartWidget()) {
                handle.post {
                    if (WidgetInternalType.TYPE_FRIEND_4x2 == localStoreWidget || WidgetInternalType.TYPE_FRIEND_LEISURE == localStoreWidget) {
                        bitmaps.forEach { map ->
                            if (map.value != null) {
                                remoteView.setImageViewBitmap(map.key, map.value)
                            }
                        }
                    } else return@post
                    // Reached only after the bitmaps are applied; return@post skips the push for
                    // other pages.
                    com.alletia.cyriren.appwidget.AppWidgetHelper.customUpdateWidget(context, widgetId, remoteView)
                }
            } else {
                if (WidgetInternalType.TYPE_FRIEND_4x2 == localStoreWidget) {
                    handle.post {
                        bitmaps.forEach { map ->
                            if (map.value != null) {
                                remoteView.setImageViewBitmap(map.key, map.value)
                            }
                        }
                        AppWidgetHelper.customUpdateWidget(context, widgetId, remoteView)
                    }
                } else return@syncConcurrentDownload
            }
        }
    }
}
