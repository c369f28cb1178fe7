package com.alletia.cyriren.appwidget.smartwidget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews

import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.R
import com.alletia.cyriren.appwidget.UserActionReceiver
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.combine.SmartWidgetHelper
import com.alletia.cyriren.appwidget.friend.WidgetActivity
import com.alletia.cyriren.appwidget.friend.WidgetBean
import com.alletia.cyriren.appwidget.friend.WidgetReply
import com.alletia.cyriren.appwidget.util.ColorUtil

/**
 * WOW 小组件绑定助手
 *
 * 负责将服务端返回的 WOWWidgetReply 数据绑定到 RemoteViews 上，
 * 并协调通过 CloudInfinite 下载所有相关图片（背景图、封面、角标图标、
 * 好友头像、消息卡片图片）以及完成所有点击事件绑定。
 */
object WowWidgetHelper {

    private const val TAG = "WowWidgetHelper"
    
    /** 好友头像 ImageView ID 列表（3个位置）*/
    private val friendAvatarIds = listOf(R.id.friend_avatar_1, R.id.friend_avatar_2, R.id.friend_avatar_3)

    /** 消息卡片内的 ImageView ID，其图片设置到卡片自身的 RemoteViews 上 */
    private val imageViewIds = setOf(R.id.card_bg,  // 卡片背景全卡图
        R.id.card_image,  // 卡片图片
        R.id.card_btn_icon,  // 卡片按钮图标
    )

    // ==========================================
    // 主绑定入口
    // ==========================================

    /**
     * 绑定 WOW 小组件 RemoteViews 入口方法
     * - 有 reply 时：绑定数据 → 统一下载图片 → 绑定所有点击事件
     * - 无 reply / loading 时：只绑定刷新按钮，不下载图片
     * @param context      上下文
     * @param appWidgetId  小组件 ID
     * @param remoteViews  RemoteViews（由调用方传入，再传入 AppWidgetManager）
     * @param reply        由服务端返回的 WOWWidgetReply数据, 可空, null则表示 loading 状态
     * @param showLoading  是否显示加载中状态
     */
    fun bindWidget(
        context: Context,
        appWidgetId: Int,
        remoteViews: RemoteViews,
        reply: WOWWidgetReply?,
        showLoading: Boolean,
        batchExtra: Bundle?,
    ) {
        // The !! below relies on this check; reply is non-null whenever canBind is true.
        val canBind = !showLoading && reply != null
        if (canBind) {
            // 1. 绑定 ModInfo 数据（文字）
            bindModInfo(context, remoteViews, reply!!.modInfo)
            // 2. 绑定好友头像（先显示/隐藏）
            val friendImageTasks = bindFriendAvatars(context, remoteViews, reply.modInfo)
            // 3. 绑定消息卡片（返回是否展示了卡片，以及卡片的图片任务）
            val (cardHandled, cardImageBundle) = bindRightCard(
                context,
                appWidgetId,
                remoteViews,
                reply.card,
                batchExtra,
            )

            //4. 开始统一下载所有图片
            downloadWowImages(
                context,
                appWidgetId,
                remoteViews,
                reply,
                friendImageTasks,
                cardHandled,
                cardImageBundle,
            )

            // 5. 绑定刷新按钮点击事件（所有状态都有）
            bindRefreshClick(context, appWidgetId, remoteViews)
            // 6. 绑定点击事件: （布局入口）点击-> 进入地图
            bindLandingClick(context, appWidgetId, remoteViews, reply, reply.modInfo?.landingPage.orEmpty())
            // 7. 绑定启动游戏按钮点击事件
            bindLaunchGameClick(context, appWidgetId, remoteViews, reply, cardHandled)
        } else {
            // Loading 状态或无数据：只绑定刷新按钮
            TLog.d(TAG, "showLoadingStatus or reply is null, bind refresh on change_one button")
            bindRefreshClick(context, appWidgetId, remoteViews)
        }
    }

    // ==========================================
    // 数据绑定
    // ==========================================

    /**
     * 绑定地图信息
     * 以Hide/Show 控制组件。
     * 设置控件文字与标签背景图，需要下载的图片由 [downloadWowImages] 负责
     */
    private fun bindModInfo(context: Context, views: RemoteViews, modInfo: WOWWidgetModInfo?) {
        if (modInfo == null) {
            views.setViewVisibility(R.id.mod_info_layout, View.GONE)
            return
        }

        views.setViewVisibility(R.id.mod_info_layout, View.VISIBLE)
        // 名称非空时设置文字
        if (modInfo.name.isNotEmpty()) views.setTextViewText(R.id.mod_name, modInfo.name)

        // Tag: 字 + 背景 bitmap
        if (modInfo.tag.isNotEmpty()) {
            // 文本组件 + 背景组件显示
            views.setViewVisibility(R.id.mod_tag_text, View.VISIBLE)
            views.setViewVisibility(R.id.mod_tag_bg, View.VISIBLE)
            // 解析颜色以供图片使用
            val color = parseTagBgColor(modInfo.tagColor)
            val tagBitmap = createTagBitmap(context, color, modInfo.tag)
            // 加载字符
            views.setTextViewText(R.id.mod_tag_text, modInfo.tag)
            // 加载图片 (背景)
            views.setImageViewBitmap(R.id.mod_tag_bg, tagBitmap)
        } else {
            views.setViewVisibility(R.id.mod_tag_text, View.GONE)
            views.setViewVisibility(R.id.mod_tag_bg, View.GONE)
        }

        // PlayCount: hide -> show
        if (modInfo.playTimes.isNotEmpty()) {
            // 文本组件 + 图标组件显示
            views.setViewVisibility(R.id.play_times_text, View.VISIBLE)
            views.setViewVisibility(R.id.play_times_icon, View.VISIBLE)
            views.setTextViewText(R.id.play_times_text, modInfo.playTimes)
        } else {
            views.setViewVisibility(R.id.play_times_text, View.GONE)
            views.setViewVisibility(R.id.play_times_icon, View.GONE)
        }

        // Ranking: hide -> show
        if (modInfo.rankingScore.isNotEmpty()) {
            // 文本组件 + 图标组件显示
            views.setViewVisibility(R.id.ranking_score_text, View.VISIBLE)
            views.setViewVisibility(R.id.ranking_score_icon, View.VISIBLE)
            views.setTextViewText(R.id.ranking_score_text, modInfo.rankingScore)
        } else {
            views.setViewVisibility(R.id.ranking_score_text, View.GONE)
            views.setViewVisibility(R.id.ranking_score_icon, View.GONE)
        }

        // Collected: hide -> show
        if (modInfo.collectTimes.isNotEmpty()) {
            // 文本组件 + 图标组件显示
            views.setViewVisibility(R.id.collect_times_text, View.VISIBLE)
            views.setViewVisibility(R.id.collect_times_icon, View.VISIBLE)
            views.setTextViewText(R.id.collect_times_text, modInfo.collectTimes)
        } else {
            views.setViewVisibility(R.id.collect_times_text, View.GONE)
            views.setViewVisibility(R.id.collect_times_icon, View.GONE)
        }

        // Desc: hide -> show
        if (modInfo.desc.isNotEmpty()) {
            views.setViewVisibility(R.id.desc_text, View.VISIBLE)
            views.setViewVisibility(R.id.desc_icon, View.VISIBLE)
            views.setTextViewText(R.id.desc_text, modInfo.desc)
        } else {
            // desc_icon is not hidden here when desc is empty, unlike the other text-and-icon
            // pairs.
            views.setViewVisibility(R.id.desc_text, View.GONE)
        }
    }

    /**
     * 生成标签文本背景Bitmap
     * 高度固定12dp（至少 1px）
     * 宽度为文字测量宽度 + 8dp，且不小于高度;
     * 圆角 全圆角
     * 背景 按照参数
     * @return Bitmap 图片
     */
    private fun createTagBitmap(context: Context, bgColor: Int, tag: String) : Bitmap {
        // Rounding in dpToPx can yield 0 on tiny densities. createBitmap throws for a size of 0,
        // hence the minimum of 1.
        val height = dpToPx(context, 12f).coerceAtLeast(1) // 背景高度：12dp
        val textW = dpToPx(context, 8f) // 文本横向额外增加的尺寸
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dpToPx(context, 8f).toFloat() //文字大小 8dp
        }

        val textSize = paint.measureText(tag)
        // Example: at density 2, height=24, padding=16 and text 30px gives width 46. A very short
        // tag is widened to the height, so it draws a circle.
        val popupWidth = (textW + textSize).toInt().coerceAtLeast(height)

        val bgBitmap = Bitmap.createBitmap(popupWidth, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bgBitmap)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = bgColor
            style = Paint.Style.FILL
        }
        // A corner radius of height/2 gives fully round ends.
        canvas.drawRoundRect(RectF(0f, 0f, popupWidth.toFloat(), height.toFloat()), height / 2f, height / 2f, bgPaint)

        return bgBitmap
    }

    /**
     * 绑定好友头像及推广文字
     * 头像区域为3个图片组件，显示的组件数由有头像的好友数决定
     * 同时该方法返回需要下载的好友头像图片任务
     */
    private fun bindFriendAvatars(context: Context, views: RemoteViews, modInfo: WOWWidgetModInfo?): List<CloudInfinite.ImageDownloadTask> {
        // Friends without an avatar are dropped before counting, so they neither occupy a slot nor
        // create a task.
        val recentPlayedFriends = modInfo?.recentPlayedFriends?.filter { it.avatar.isNotEmpty() }
        val promotionText = modInfo?.promotionText.orEmpty()

        if (recentPlayedFriends.isNullOrEmpty() && promotionText.isEmpty()) {
            // 两者皆无，好友区域不显示
            views.setViewVisibility(R.id.friends_layout, View.GONE)
            return emptyList()
        }

        // 有至少一个需要显示，好友区域显示
        views.setViewVisibility(R.id.friends_layout, View.VISIBLE)

        if (promotionText.isNotEmpty()) {
            // 有文字，显示
            views.setViewVisibility(R.id.promotion_text, View.VISIBLE)
            views.setTextViewText(R.id.promotion_text, promotionText)
        } else {
            // 无文字，隐藏。
            views.setViewVisibility(R.id.promotion_text, View.GONE)
        }

        if (!recentPlayedFriends.isNullOrEmpty()) {
            // 最多显示3个头像（根据friendAvatarIds.size决定）
            val maxCount = friendAvatarIds.size
            // take() caps the count at the three ids, so index is always valid for
            // friendAvatarIds.
            val displayLabels = recentPlayedFriends.take(maxCount)
            val avatarSizeDp  = context.resources.getDimensionPixelSize(R.dimen.user_avatar_size)
            // This is the full circle radius passed to the download task; the size is in px
            // despite the variable name.
            val avatarIconRadius = avatarSizeDp / 2

            val tasks = mutableListOf<CloudInfinite.ImageDownloadTask>()

            displayLabels.forEachIndexed { index, friend ->
                views.setViewVisibility(friendAvatarIds[index], View.VISIBLE)
                // 将 uri 加入下载队列
                tasks.add(CloudInfinite.ImageDownloadTask(friend.avatar, friendAvatarIds[index], avatarSizeDp, avatarSizeDp, avatarIconRadius, WidgetImageFailedScene.FRIEND_BG))
            }

            // 隐藏剩余头像
            for (i in displayLabels.size until friendAvatarIds.size) {
                views.setViewVisibility(friendAvatarIds[i], View.GONE)
            }

            return tasks
        } else {
            // 无头像，隐藏三个
            friendAvatarIds.forEach { id ->
                views.setViewVisibility(id, View.GONE)
            }

            // 空 tasks
            return emptyList()
        }
    }

    /**
     * 消息卡片图片下载任务
     * @param cardViews 用于卡片图像绑定结果的独立 RemoteViews
     * @param tasks 图片下载任务列表
     * @param fallbackMap 下载失败时的默认图：imageViewId -> drawableResId
     *
     */
    private data class CardImageBundle(
        val cardViews: RemoteViews,
        val tasks: List<CloudInfinite.ImageDownloadTask>,
        val fallbackMap: Map<Int, Int>,
    )

    /**
     * 绑定右侧消息卡片
     * 先将卡片布局添加到父 views，卡片图片任务返回后由 [bindWidget] 统一下载
     *
     */
    private fun bindRightCard(
        context: Context,
        widgetId: Int,
        remoteViews: RemoteViews,
        cards: List<WidgetBean.WidgetCard>?,
        batchExtra: android.os.Bundle?
    ): Pair<Boolean, CardImageBundle?> {

        return if (!cards.isNullOrEmpty()) {

            // 取第一个卡片
            val card = cards.firstOrNull()

            if (card == null || card.cardType == WidgetBean.WidgetCardType.WidgetCardTypeUnknown) {
                remoteViews.setViewVisibility(R.id.right_card_container, View.GONE)
                return Pair(false, null)
            }

            if (card.cardType != WidgetBean.WidgetCardType.WidgetCardTypeMessage) {
                TLog.e(TAG, "bindRightCard: unsupported cardType ${card.cardType}")
                remoteViews.setViewVisibility(R.id.right_card_container, View.GONE)
                return Pair(false, null)
            }

            val msg: WidgetBean.WidgetMessageCard? = SmartWidgetHelper.parseSmartCard(card) as? WidgetBean.WidgetMessageCard

            if (msg == null) {
                TLog.e(TAG, "bindRightCard: parseSmartCard failed, body=${card.body}")
                remoteViews.setViewVisibility(R.id.right_card_container, View.GONE)
                return Pair(false, null)
            }

            // 显示右侧卡片容器，并重新添加卡片布局

            remoteViews.setViewVisibility(R.id.right_card_container, View.VISIBLE)
            // Cards are appended with addView, so the container is cleared first. Without that,
            // every rebind would stack one more card.
            remoteViews.removeAllViews(R.id.right_card_container)

            val cardViews = RemoteViews(context.packageName, R.layout.wow_message_card)

            cardViews.setTextViewText(R.id.card_content, msg.content)

            // Only the first card is shown; the indicator just signals that more exist.
            if (cards.size <= 1) {
                // 只有一张卡片时隐藏指示
                cardViews.setViewVisibility(R.id.card_indicator, View.GONE)
            } else {
                cardViews.setViewVisibility(R.id.card_indicator, View.VISIBLE)
            }

            // The card views are added before the click and image calls that follow. RemoteViews
            // records actions, so the later calls are still applied to the card, including the
            // images set in the async callback before the update.
            remoteViews.addView(R.id.right_card_container, cardViews)

            // 卡片的关闭按钮：向 UserActionReceiver 发送 close_card 广播
            bindCloseClick(context, widgetId, cardViews, card.msgId)

            // 有跳转链接时绑定卡片点击
            if (msg.jump.isNotEmpty()) {
                // The jump is bound on the parent container, not on cardViews. The close button
                // sits inside the card and has its own intent.
                bindCardJump(context, widgetId, remoteViews, msg, card.msgId)
            }
            // 仅构建图片下载任务，不在此处下载。
            // 返回后由 bindWidget 统一下载。
            val imageBundle = buildCardImages(context, cardViews, msg)
            return Pair(true, imageBundle)
        } else {
            remoteViews.setViewVisibility(R.id.right_card_container, View.GONE)
            return Pair(false, null)
        }
    }

    // ==========================================
    // 点击事件绑定
    // ==========================================

    /**
     * 绑定卡片跳转点击事件
     * 使用 SmartWidgetHelper.getJumpWidgetType 判断跳转目标
     * 小组件跳转: 发送广播到 UserActionReceiver
     * 其他跳转: 打开跳转链接
     * @param context     上下文
     * @param widgetId    系统 AppWidgetId
     * @param remoteViews RemoteViews（由调用方传入，再传入 AppWidgetManager）
     * @param card        卡片，由服务端提供. 已经判断为空
     * @param msgId       卡片消息 id
     */
    private fun bindCardJump(context: Context, widgetId: Int, remoteViews: RemoteViews, card: WidgetBean.WidgetMessageCard, msgId: String) {

        try {
            val jump = card.jump
            // 复用 SmartWidgetHelper 的工具方法，统一协议映射逻辑
            val jumpType = SmartWidgetHelper.getJumpWidgetType(jump)
            if (jumpType != null) {
                // 原生小组件跳转：走 UserActionReceiver 透传
                val intent = Intent(context, UserActionReceiver::class.java).apply {
                    action = "com.alletia.cyriren.page_action"
                    putExtra("widgetId", widgetId)
                    putExtra("from", "smart_widget_page_action")
                    putExtra("type", "smart_widget_jump")
                    putExtra("widget_type_ordinal", jumpType.ordinal)
                    // 透传 msgId
                    putExtra("id", msgId)
                }
                // Request codes are offset per action (21200 refresh, 21300 landing, 21400 launch,
                // 21500 close, 21600 card jump) so that each widget's PendingIntents stay
                // distinct. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that carries
                // old extras.
                val pi = PendingIntent.getBroadcast(context, widgetId + 21600, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // 点击卡片发送广播
                remoteViews.setOnClickPendingIntent(R.id.right_card_container, pi)
            } else {
                // 其他跳转：走 AppWidgetHelper.getOpenIntent
                val jumpUri = AppWidgetHelper.getFinalJumpUri(
                    baseJumpUrl = jump,
                    statCookie = null,
                    // 上报
                    customExtraMap = mapOf(
                        "scene" to "accompany_card",
                        "id" to msgId,
                    ),
                    queryMap = mapOf(
                        "type" to "2",
                    ),
                )
                // This uses the same 21600 offset as the broadcast branch; only one of the two
                // branches runs for a given card.
                val intent = AppWidgetHelper.getOpenIntent(context, widgetId + 21600, jumpUri)
                remoteViews.setOnClickPendingIntent(R.id.right_card_container, intent)
            }
        } catch (e: Exception) {
            TLog.e(TAG, "bindCardJump error: ${e.message}")
        }
    }

    /**
     * 绑定刷新按钮点击事件
     * 点击 -> 发送广播以刷新页面
     */
    private fun bindRefreshClick(
        context: Context,
        appWidgetId: Int,
        remoteViews: RemoteViews,
    ) {
        val widgetType = WidgetCommonType.WidgetInternalType.TYPE_FRIEND_WOW
        val refreshIntent = AppWidgetHelper.getRefreshIntent(context, widgetType)
        refreshIntent.putExtra("from", "manual")
        refreshIntent.putExtra("widgetId", appWidgetId)
        refreshIntent.putExtra("widget_type_ordinal", widgetType.ordinal)

        val refreshPi = PendingIntent.getBroadcast(context, appWidgetId + 21200, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        remoteViews.setOnClickPendingIntent(R.id.refresh_btn, refreshPi)
    }

    /**
     * 绑定「关闭卡片」按钮点击事件
     * 点击 → 发送 "close_card" 类型广播到 [UserActionReceiver]
     */
    private fun bindCloseClick(
        context: Context,
        appWidgetId: Int,
        cardViews: RemoteViews,
        msgId: String,
    ) {
        val intent = Intent(context, UserActionReceiver::class.java).apply {
            action = "com.alletia.cyriren.page_action"
            putExtra("widgetId", appWidgetId)
            putExtra("from", "local_page_action")
            putExtra("type", "close_card")
            putExtra("widget_type_ordinal", WidgetCommonType.WidgetInternalType.TYPE_FRIEND_WOW.ordinal)
            putExtra("id", msgId) // 卡片 id
        }
        val pi = PendingIntent.getBroadcast(context, appWidgetId + 21500, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        cardViews.setOnClickPendingIntent(R.id.card_close_btn, pi)
    }

    /**
     * 绑定进入按钮点击事件
     *
     * 地图区域与进入按钮点击 -> 跳转至落地页，无落地页时进入游戏
     * @param context     上下文
     * @param appWidgetId 小组件 ID
     * @param remoteViews RemoteViews（由调用方传入，再传入 AppWidgetManager）
     * @param reply       数据
     * @param jump        地图落地页 URI
     */
    private fun bindLandingClick(
        context: Context,
        appWidgetId: Int,
        remoteViews: RemoteViews,
        reply: BaseWidgetReply,
        jump: String,
    ) {
        remoteViews.setTextViewText(R.id.enter_text, context.getString(R.string.enter_map))

        // With no landing page, only the map area is clickable; a null intent leaves it without a
        // new click action.
        if (jump.isEmpty()) {
            // 无落地页
            // 隐藏进入按钮。整个地图区域点击进入游戏
            remoteViews.setViewVisibility(R.id.enter_btn, View.GONE)

            val enterGamePi = AppWidgetHelper.getOpenGameIntent(
                context,
                appWidgetId + 21300,
                AppWidgetHelper.OpenGameScene.UNIVERSAL,
                reply,
                reportMap = mapOf(
                    "scene" to "accompany_wow",
                    "from" to "enter_map",
                ),
            )

            // 若未获取到意图，不作响应
            if (enterGamePi != null) remoteViews.setOnClickPendingIntent(R.id.mod_info_layout, enterGamePi)
        } else {
            // 有落地页 URI
            val landingReply = WidgetReply().apply {
                // This is a throwaway reply carrying only the jump, so that the ACTIVITY scene
                // opens the landing page instead of reply's own activity.
                activity = WidgetActivity().apply { this.jump = jump }
            }
            // 跳转至落地页.
            val activityPi = AppWidgetHelper.getOpenGameIntent(
                context,
                appWidgetId + 21300,
                AppWidgetHelper.OpenGameScene.ACTIVITY,
                landingReply,
                reportMap = mapOf(
                    "scene" to "accompany_wow",
                    "from" to "enter_map",
                ),
            )

            // 地图区域与进入按钮都绑定同一意图；若未获取到意图，隐藏进入按钮
            if (activityPi != null) {
                remoteViews.setOnClickPendingIntent(R.id.mod_info_layout, activityPi)
                remoteViews.setOnClickPendingIntent(R.id.enter_btn, activityPi)
            } else {
                remoteViews.setViewVisibility(R.id.enter_btn, View.GONE)
            }
        }
    }

    /**
     * 绑定「启动游戏按钮」点击事件
     *
     * @param context     上下文
     * @param appWidgetId 小组件 ID
     * @param remoteViews RemoteViews（由调用方传入，再传入 AppWidgetManager）
     * @param reply       数据
     * @param hasEvent    右侧消息卡片是否已展示
     */
    private fun bindLaunchGameClick(
        context: Context,
        appWidgetId: Int,
        remoteViews: RemoteViews,
        reply: WOWWidgetReply,
        hasEvent: Boolean,
    ) {
        // The card and the launch button share space, so the button is hidden whenever a card was
        // added.
        if (hasEvent) {
            // 已展示消息卡片时隐藏启动游戏按钮
            remoteViews.setViewVisibility(R.id.launch_game_btn, View.GONE)
            return
        }

        val activity = reply.activity

        if (activity != null && activity.name.isNotEmpty()) {
            TLog.i(TAG, "bindLaunchGameClick: $activity")
            remoteViews.setViewVisibility(R.id.launch_game_btn, View.VISIBLE)

            remoteViews.setTextViewText(R.id.launch_game_name, activity.name)
            // If the colour cannot be parsed, the layout's text colour is kept.
            ColorUtil.parseColor(activity.nameColor)?.let {
                remoteViews.setTextColor(R.id.launch_game_name, it)
            }

            val gamePi = AppWidgetHelper.getOpenGameIntent(
                context,
                appWidgetId + 21400,
                AppWidgetHelper.OpenGameScene.UNIVERSAL,
                reply,
                reportMap = mapOf("scene" to "accompany_wow"),
            )
            if (gamePi != null) {
                remoteViews.setOnClickPendingIntent(R.id.launch_game_btn, gamePi)
            } else {
                remoteViews.setViewVisibility(R.id.launch_game_btn, View.GONE)
            }
        } else {
            remoteViews.setViewVisibility(R.id.launch_game_btn, View.GONE)
        }
    }

    // ==========================================
    // 图片下载
    // ==========================================

    /**
     * 收集背景图、封面、角标、好友头像与消息卡片的图片任务并统一下载，
     * 下载完成后在主线程设置图片并更新小组件
     * avatarImageTasks：好友头像下载任务
     * hasCard：是否已展示消息卡片
     * cardImageBundle：消息卡片图片任务（可为 null，表示无卡片）
     */
    private fun downloadWowImages(
        context: Context,
        appWidgetId: Int,
        remoteViews: RemoteViews,
        reply: WOWWidgetReply?,
        avatarImageTasks: List<CloudInfinite.ImageDownloadTask>,
        hasCard: Boolean,
        cardImageBundle: CardImageBundle?,
    ) {
        val tasks = mutableListOf<CloudInfinite.ImageDownloadTask>()

        // ===== 背景图 =====
        val bgUrl = reply?.config?.bigBackground.orEmpty()
        if (bgUrl.isNotEmpty()) tasks.add(CloudInfinite.ImageDownloadTask(bgUrl, R.id.big_background, radius = context.resources.getDimensionPixelSize(R.dimen.wide_map_corner_radius), scene = WidgetImageFailedScene.FRIEND_BG))

        // ===== 地图封面图 =====
        val coverUrl = reply?.modInfo?.coverImage.orEmpty()
        if (coverUrl.isNotEmpty()) tasks.add(CloudInfinite.ImageDownloadTask(coverUrl, R.id.cover_image, null, null, null, WidgetImageFailedScene.FRIEND_BG))

        // ===== 右下角游戏角标图 =====
        val actImg = reply?.activity?.img.orEmpty()
        // This repeats the visibility rule in bindLaunchGameClick so that no badge is downloaded
        // for a button that will be hidden. The condition has to stay in step with that method.
        val shouldHideLaunchGame = hasCard || reply?.activity?.name.isNullOrEmpty()
        if (!shouldHideLaunchGame && actImg.isNotEmpty()) {
            val badgeSize = context.resources.getDimensionPixelSize(R.dimen.inner_friendwow_launch_game_rounded_size)
            tasks.add(CloudInfinite.ImageDownloadTask(
                actImg, R.id.launch_game_icon, badgeSize, badgeSize,
                1,
                WidgetImageFailedScene.FRIEND_BADGE
            ))
        }

        // ===== 朋友头像任务 =====
        tasks.addAll(avatarImageTasks)

        // ===== 消息卡片任务 =====
        cardImageBundle?.let {
            tasks.addAll(it.tasks)
        }

        // With no tasks, no update is posted from here, so the caller must push remoteViews
        // itself.
        if (tasks.isEmpty()) return

        // 回调中使用的卡片 views 与兜底图
        val cardBundle = cardImageBundle
        val cardViews = cardBundle?.cardViews
        val cardFallbackMap = cardBundle?.fallbackMap ?: emptyMap()

        // The callback applies every image on the main looper and pushes the whole widget once, in
        // a single customUpdateWidget call. Images that fail keep whatever the view already shows,
        // except for card views that have a fallback drawable.
        CloudInfinite.syncConcurrentDownload(context, tasks) { results ->
            // 切到主线程应用图片
            Handler(Looper.getMainLooper()).post {
                // 地图封面使用顶部圆角
                val topRadiusPx = context.resources.getDimensionPixelSize(R.dimen.cover_corner_radius).toFloat()

                // 应用图片到对应 RemoteViews（按 imageViewId 路由到正确 views）
                results.forEach { (imageViewId, bitmap) ->
                    // 根据 imageViewId 判断目标 views：卡片内 View 用 cardViews
                    val targetViews = if (cardViews != null && imageViewIds.contains(imageViewId)) cardViews else remoteViews
                    if (bitmap != null) {
                        val finalBitmap = when (imageViewId) {
                            R.id.cover_image -> { // 地图封面
                                // Only the cover gets its top corners rounded after download,
                                // because it is requested with no size or radius (nulls) and is
                                // rounded locally instead.
                                CloudInfinite.getTopRoundedCornerBitmap(bitmap, topRadiusPx)
                            }
                            else -> bitmap
                        }
                        targetViews.setImageViewBitmap(imageViewId, finalBitmap)
                    } else {
                        // 下载失败，兜底：卡片内 View 从 cardFallbackMap 取固定图，其余保持留空
                        if (imageViewIds.contains(imageViewId)) {
                            // Only card_bg and card_image register fallbacks, so a failed
                            // card_btn_icon matches no entry and stays empty. A value of 0 means
                            // no fallback.
                            val fallbackId = cardFallbackMap[imageViewId] ?: 0
                            if (fallbackId != 0) targetViews.setImageViewResource(imageViewId, fallbackId)
                        }
                    }
                }

                AppWidgetHelper.customUpdateWidget(context, appWidgetId, remoteViews)
            }
        }
    }

    // ==========================================
    // 工具方法
    // ==========================================

    private fun dpToPx(context: Context, dp: Float): Int {
        val density = context.resources.displayMetrics.density
        // The +0.5 rounds to nearest instead of truncating. Example: 8dp at 1.5 density gives
        // 12.5, which becomes 12.
        return (dp * density + 0.5f).toInt()
    }

    private fun parseTagBgColor(tagBgColor: String): Int {
        val defaultTagBgColor = 0xFFF9F22B.toInt() // #F9F22B
        if (tagBgColor.isEmpty()) return defaultTagBgColor
        return try {
            // A missing "#" is added, so both "F9F22B" and "#F9F22B" parse. Invalid input falls
            // back to the default and does not throw.
            Color.parseColor(if (tagBgColor.startsWith("#")) tagBgColor else "#$tagBgColor")
        } catch (e: Exception) {
            TLog.e(TAG, "parseTagBgColor failed: $tagBgColor, use default")
            defaultTagBgColor
        }
    }

    /**
     * 构建消息卡片的图片下载任务与兜底图映射（不修改 remoteViews）。
     *
     * 描述各 View 的下载尺寸/圆角与兜底图，并设置卡片内图片组件的显示状态。
     * @param cardViews 独立的 card RemoteViews（添加在右侧卡片容器内）
     * @param msg       卡片数据
     */
    private fun buildCardImages(
        context: Context,
        cardViews: RemoteViews,
        msg: WidgetBean.WidgetMessageCard
    ): CardImageBundle {
        val bgSize = context.resources.getDimensionPixelSize(R.dimen.inner_friendwow_msg_bg_width)
        // This call also applies the header size to cardViews; its returned height is used as the
        // square image size.
        val cardContainerHeight = SmartWidgetHelper.applyMsgCardHeaderSize(context, cardViews)
        val cardImageSize = cardContainerHeight
        // imageStyle 1 gives a circle (radius is half the size). Any other value reuses the
        // background width as the radius. With a size of 40px, a circular image has a radius of
        // 20.
        val cardImageRadius = if (msg.imageStyle == 1) cardImageSize / 2 else bgSize
        val iconWidth = context.resources.getDimensionPixelSize(R.dimen.inner_friendwow_msg_icon_width)
        val iconHeight = context.resources.getDimensionPixelSize(R.dimen.inner_friendwow_msg_icon_height)

        val bgImg = msg.bgImage
        val img = msg.image
        val icon = msg.btn?.icon

        val fallbackMap = mutableMapOf<Int, Int>()
        val tasks = mutableListOf<CloudInfinite.ImageDownloadTask>()

        // 背景图
        if (bgImg.isNotEmpty()) {
            cardViews.setViewVisibility(R.id.card_bg, View.VISIBLE)
            fallbackMap[R.id.card_bg] = R.drawable.card_bg_default
            tasks.add(CloudInfinite.ImageDownloadTask(bgImg, R.id.card_bg, radius = bgSize, scene = WidgetImageFailedScene.FRIEND_BG))
        }

        // 前景图
        if (img.isNotEmpty()) {
            cardViews.setViewVisibility(R.id.card_image, View.VISIBLE)
            fallbackMap[R.id.card_image] = R.drawable.card_image_default
            tasks.add(CloudInfinite.ImageDownloadTask(img, R.id.card_image, cardImageSize, cardImageSize, cardImageRadius, WidgetImageFailedScene.FRIEND_BG))
        } else {
            cardViews.setViewVisibility(R.id.card_image, View.GONE)
        }

        // 按钮图标图
        if (icon.isNullOrEmpty()) {
            cardViews.setViewVisibility(R.id.card_btn_icon, View.GONE)
        } else {
            cardViews.setViewVisibility(R.id.card_btn_icon, View.VISIBLE)
            tasks.add(CloudInfinite.ImageDownloadTask(icon, R.id.card_btn_icon, iconWidth, iconHeight, 1, WidgetImageFailedScene.FRIEND_BG))
        }

        return CardImageBundle(
            cardViews = cardViews,
            tasks = tasks,
            fallbackMap = fallbackMap
        )
    }

}
