/*
 * Builds the rows of a home-screen friend-list widget as RemoteViews, one per friend decoded from
 * the creating Intent. onCreate decodes the list and reads timeouts and sizes. It then fetches
 * every image in parallel and waits a bounded time, so that row binding can use short fetch
 * timeouts. getViewAt renders each row through an optional Lua script and otherwise falls back to
 * native binding. isRefreshing, refreshLock and refreshCondition let a reused factory's onCreate
 * wait until the previous pass has reached its last row.
 */
package com.alletia.cyriren.appwidget.friend

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.AppWidgetColorRes
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.Drawable2
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.appwidget.StringRes
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.dynamic.WidgetPatchConfig
import com.alletia.cyriren.appwidget.image.ImageUtil
import com.alletia.cyriren.appwidget.util.ColorUtil
import com.alletia.cyriren.appwidget.util.TimeUtil
import com.alletia.cyriren.utils.BackgroundExecutor
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.report.ReportUtil
import lua.BindCache
import lua.LuaScriptRunner

import java.lang.reflect.Type
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

import kotlin.Pair
import kotlin.concurrent.withLock

import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.jse.CoerceJavaToLua

/**
 * Abstract base for the widget's RemoteViewsFactory; it holds all per-widget state in mutable
 * fields that onCreate fills, so nothing but getCount returns meaningful data before onCreate has
 * run.
 */
abstract class BaseListRemoteViewsFactory(
    private val context: Context,
    private var intent: Intent,
    private var reuseFactory: Boolean//是否复用缓存的factory
) :
    RemoteViewsService.RemoteViewsFactory {
    /**
     * Null until getData succeeds, and also null when the Intent carries no list; getCount then
     * returns 0.
     */
    private var friendList: List<WidgetFriend>? = null
    private var isSmallWidget = false
    private var appWidgetId: Int? = null
    private var debugLogging = false
    private var verboseLog = false
    /**
     * Set only at the end of preloadImages; once true, row binding passes it to CloudInfinite and
     * cuts each fetch timeout to 1000 ms.
     */
    private var imagesPreloaded = false
    /**
     * The 5000 here is overwritten by loadGlideTimeout during onCreate.
     */
    private var glideTimeoutMs = 5000
    /**
     * Stays 0 until onCreate reads the avatar_size dimension, so preloadImages must run after that
     * assignment.
     */
    private var avatarSize = 0

    /**
     * True while a rendering pass is in progress; getViewAt sets it and finishRefresh or
     * waitForRefresh clears it.
     */
    private var isRefreshing = AtomicBoolean(false)

    /**
     * Guards the wait/notify handshake between finishRefresh and waitForRefresh; the condition is
     * only awaited or signalled while this lock is held.
     */
    private var refreshLock = ReentrantLock()

    private var refreshCondition: Condition = refreshLock.newCondition()

    private val bindCache = BindCache("bind_friend_item")

    /**
     * WIDGET_SVR_CFG maps to the sentinel -1, which tells bindFriendViews to download the friend's
     * badgeUrl instead of using a bundled drawable; corps members and recent teammates reuse the
     * family icon.
     */
    private val relationIcons: Map<FriendRelation, Int> = mapOf(
        FriendRelation.WIDGET_FRIEND_RELATION_LOVER to Drawable2.relation_lover,
        FriendRelation.WIDGET_FRIEND_RELATION_BROTHER to Drawable2.relation_brother,
        FriendRelation.WIDGET_FRIEND_RELATION_SISTER to Drawable2.relation_sister,
        FriendRelation.WIDGET_FRIEND_RELATION_FRIEND to Drawable2.relation_friend,
        FriendRelation.WIDGET_FRIEND_RELATION_FAMILY to Drawable2.relation_family,
        FriendRelation.WIDGET_CORPS_MEMBER to Drawable2.relation_family,
        FriendRelation.WIDGET_RECENT_TEAMMATE to Drawable2.relation_family,
        FriendRelation.WIDGET_SVR_CFG to -1
    )

    /**
     * Native rendering path: binds text and icons first, then the avatar, then the click fill-in.
     * Any avatar failure, whether a null bitmap or an exception, falls back to the bundled default
     * avatar, so the row is always returned complete.
     */
    private fun createCustomView(friend: WidgetFriend, position: Int): RemoteViews {
        val layoutId = if (isSmallWidget) LayoutIds.friend_item_small else LayoutIds.friend_item
        val rv = RemoteViews(context.packageName, layoutId)
        bindFriendViews(rv, friend, position)
        try {

            // After a successful preload the fetch gets 1000 ms; otherwise it gets the configured
            // glideTimeoutMs, for example 10000 ms by default.
            val bitmap = CloudInfinite.syncGetBitmap(
                context, friend.avatar, avatarSize, imagesPreloaded, WidgetImageFailedScene.FRIEND_LIST_AVATAR, if (imagesPreloaded) 1000 else glideTimeoutMs
            )
            if (bitmap != null) {
               if (verboseLog) TLog.d("ListWidgetService", "getCustomView  success:" + friend.nickname + " " + friend.avatar)
                rv.setImageViewBitmap(IdRes.avatar, bitmap)
            } else {
                TLog.e("ListWidgetService", "getCustomView  failed:" + friend.nickname + " " + friend.avatar)
                setDefaultAvatar(avatarSize, rv)
            }
        } catch (t2: Throwable) {
            setDefaultAvatar(avatarSize, rv)
            t2.printStackTrace()
            TLog.e("ListWidgetService", "", t2)
        }
        // 列表项点击时回填的参数
        val fillInIntent = Intent()
        // These extras are merged into the collection's pending-intent template on tap; the
        // clickable root id differs between the small and normal layouts.
        fillInIntent.putExtra("item_pos", position)
        fillInIntent.putExtra("uid", friend.uid)
        rv.setOnClickFillInIntent(if (isSmallWidget) IdRes.small_item_root else IdRes.item_root, fillInIntent)

        if (debugLogging) {
            TLog.d(TAG, "getCustomView  position:$position ${Thread.currentThread().name}")
        }
        return rv
    }

    /**
     * Reads the list JSON, the size flag and the widget id from the current intent. Any parse
     * error is logged and leaves the previous friendList in place, and the log sync in finally
     * runs either way.
     */
    private fun getData() {
        try {

            val type: Type = object : TypeToken<List<WidgetFriend>>() {}.type
            val friendStr = intent.getStringExtra("friend_list_data")
            isSmallWidget = intent.getBooleanExtra("small_widget", false)
            appWidgetId = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID)

            val gson = Gson()
            // Gson returns null for a null string, so a missing "friend_list_data" extra leaves
            // friendList null instead of throwing.
            friendList = gson.fromJson<List<WidgetFriend>>(friendStr, type)
            TLog.w(TAG,"getData friendList size: ${friendList?.size} isSmallWidget:$isSmallWidget content length: ${friendStr?.length} appWidgetId:$appWidgetId")

            // Reached only when parsing did not throw.
            reportRemoteService()
        }catch (t: Throwable){
            t.printStackTrace()
            TLog.e(TAG,"getData", t)
        }finally {
            try {
                WidgetConfigMgr.syncTLogIfConfig()
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Values under 2000 ms are replaced by 5000 ms. For example, a config of 1500 becomes 5000,
     * 3000 stays 3000, and an absent key gives 10000.
     */
    private fun loadGlideTimeout() {
        glideTimeoutMs = WidgetConfigMgr.optInt("glide_timeout", 10000)
        if (glideTimeoutMs < 2000) {
            glideTimeoutMs = 5000
        }
    }

    /**
     * Relations absent from relationIcons, such as any unlisted enum value, fall back to the
     * brother icon.
     */
    private fun getRelationIcon(friend: WidgetFriend): Int {
        val relation = friend.relationValue
        return relationIcons.get(relation) ?: Drawable2.relation_brother
    }

    /**
     * Returns the (color, text) pair for the status line. The two homestead states reuse the idle
     * color and the second gaming state reuses the gaming color.
     */
    private fun resolveOnlineStatus(friend: WidgetFriend, defaultColor: Int): kotlin.Pair<Int, String> {
        var statusTextColor = defaultColor
        val statusTxt: String

        when (friend.onlineValue) {
            OnlineType.WIDGET_ONLINE_TYPE_IDLE -> {
                statusTxt = context.getString(StringRes.status_idle)
                statusTextColor = context.getResources().getColor(AppWidgetColorRes.status_idle)
            }

            OnlineType.WIDGET_ONLINE_TYPE_GAMING -> {
                statusTxt = context.getString(StringRes.status_gaming)
                statusTextColor = context.getResources().getColor(AppWidgetColorRes.status_gaming)
            }

            OnlineType.WIDGET_ONLINE_TYPE_VISIT_HOMESTEAD -> {
                statusTxt = context.getString(StringRes.status_visit_homestead)
                statusTextColor = context.getResources().getColor(AppWidgetColorRes.status_idle)
            }

            OnlineType.WIDGET_ONLINE_TYPE_BEVISIT_HOMESTEAD -> {
                statusTxt = context.getString(StringRes.status_bevisit_homestead)
                statusTextColor = context.getResources().getColor(AppWidgetColorRes.status_idle)
            }
            OnlineType.WIDGET_ONLINE_TYPE_WOW_GAMING -> {
                statusTxt = context.getString(StringRes.status_wow_gaming)
                statusTextColor = context.getResources().getColor(AppWidgetColorRes.status_gaming)
            }

            // Text and color come straight from the friend record; if onlineColor does not parse,
            // the caller's default color is kept.
            OnlineType.WIDGET_ONLINE_SVR_CFG -> {
                statusTxt = friend.onlineStatusTxt
                statusTextColor = ColorUtil.parseColor(friend.onlineColor) ?: statusTextColor
            }

            else -> {
                // Offline case: lastLoginTime is scaled by 1000 into milliseconds for TimeUtil.
                // The small widget uses the default color and the normal one uses the offline
                // color.
                statusTxt = TimeUtil.getIntervalFestival(context, friend.lastLoginTime * 1000L)
                val isSmallWidgetColor = if (isSmallWidget) {
                    AppWidgetColorRes.status_default
                } else {
                     AppWidgetColorRes.status_offline
                }
                statusTextColor = context.getResources().getColor(isSmallWidgetColor)
            }
        }
        return Pair(statusTextColor, statusTxt)
    }

    /**
     * Submits one background fetch per image that rendering will later need, then blocks the
     * calling thread until all finish or preload_timeout elapses; the fetched bitmaps are
     * discarded.
     */
    private fun preloadImages() {
        if (!WidgetConfigMgr.optBool("preload_images", true)) {
            TLog.d(TAG, "preloadImages disabled by config")
            return
        }
        val list = friendList
        if (list == null || list.isEmpty()) {
            TLog.d(TAG, "preloadImages skip: friendList is empty")
            return
        }

        val preloadStart = System.currentTimeMillis()
        var totalImages = 0
        // This count must match exactly the tasks submitted in the loop below, because the latch
        // only reaches zero after one countDown per task. With 3 friends, one server-configured
        // badge and two highlight icons, the count is 3 + 1 + 2 = 6.
        for (friend in list) {
            totalImages++
            if (friend.relationValue == FriendRelation.WIDGET_SVR_CFG && friend.badgeUrl.length > 0) {
                totalImages++
            }
            if (friend.highlightIcon.length > 0) {
                totalImages++
            }
        }
        // If the count exceeded the submitted tasks, await would always run to the full timeout.
        val latch = CountDownLatch(totalImages)
        val preloadTimeoutMs = WidgetConfigMgr.optInt("preload_timeout", 2000)
        TLog.d(TAG, "preloadImages start: " + list.size + " friends, " + totalImages + " images, timeout:" + preloadTimeoutMs + "ms")

        val highlightIconSize = context.getResources().getDimensionPixelSize(DimenRes.highlight_icon_size)

        for (friend in list) {
            BackgroundExecutor.execute { preloadAvatar(this, friend, latch) }

            if (friend.relationValue == FriendRelation.WIDGET_SVR_CFG && friend.badgeUrl.length > 0) {
                BackgroundExecutor.execute { preloadBadge(this, friend, latch) }
            }

            if (friend.highlightIcon.length > 0) {
                BackgroundExecutor.execute { preloadHighlightIcon(this, highlightIconSize, friend, latch) }
            }
        }

        try {
            // A false result means the timeout expired with fetches still running; those fetches
            // keep going in the background and are not cancelled.
            val allDone = latch.await(preloadTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            val elapsed = System.currentTimeMillis() - preloadStart
            TLog.d(TAG, "preloadImages done: allDone=" + allDone + ", remaining=" + latch.getCount() + ", elapsed=" + elapsed + "ms")
        } catch (e: InterruptedException) {
            TLog.w(TAG, "preloadImages interrupted")
            Thread.currentThread().interrupt()
        }

        // Set even after a timeout or an interrupt, so later rows use the short 1000 ms fetch
        // timeout regardless.
        imagesPreloaded = true
    }

    companion object {
        private const val TAG = "ListWidgetService"

        /**
         * Companion helpers take the factory explicitly and read its context, avatarSize and
         * glideTimeoutMs. countDown sits in finally so that a failed fetch cannot hold the latch
         * open. The preloaded flag is passed as false here.
         */
        private fun preloadAvatar(factory: BaseListRemoteViewsFactory, friend: WidgetFriend, latch: CountDownLatch) {
            try {
                CloudInfinite.syncGetBitmap(
                    factory.context,
                    friend.avatar,
                    factory.avatarSize,
                    false,
                    WidgetImageFailedScene.FRIEND_LIST_AVATAR,
                    factory.glideTimeoutMs
                )
            } catch (t: Throwable) {
                TLog.w(TAG, "preload avatar failed: " + friend.nickname + " " + t.message)
            } finally {
                latch.countDown()
            }
        }

        /**
         * Uses the same Integer.MIN_VALUE size argument as the badge fetch in bindFriendViews.
         */
        private fun preloadBadge(factory: BaseListRemoteViewsFactory, friend: WidgetFriend, latch: CountDownLatch) {
            try {
                CloudInfinite.syncGetBitmap(
                    factory.context,
                    friend.badgeUrl,
                    Integer.MIN_VALUE,
                    false,
                    WidgetImageFailedScene.FRIEND_BADGE,
                    factory.glideTimeoutMs
                )
            } catch (t: Throwable) {
                TLog.w(TAG, "preload badge failed: " + friend.nickname + " " + t.message)
            } finally {
                latch.countDown()
            }
        }

        private fun preloadHighlightIcon(factory: BaseListRemoteViewsFactory, size: Int, friend: WidgetFriend, latch: CountDownLatch) {
            try {
                CloudInfinite.syncGetBitmap(
                    factory.context,
                    friend.highlightIcon,
                    size,
                    false,
                    WidgetImageFailedScene.FRIEND_BADGE,
                    factory.glideTimeoutMs
                )
            } catch (t: Throwable) {
                TLog.w(TAG, "preload highlightIcon failed: " + friend.nickname + " " + t.message)
            } finally {
                latch.countDown()
            }
        }
    }

    /**
     * Sends a "remote_service" event at most once per calendar day. It returns early when
     * report_rs_call is true, and it never throws to getData.
     */
    private fun reportRemoteService() {
        try {
            val enableReport = WidgetConfigMgr.optBool("report_rs_call", false)
            if (enableReport) {
                TLog.d(TAG, "remote disable")
                return
            }
            // The stored timestamp defaults to 0, which is not today, so the first call always
            // reports; the key name is handed to ReportCallback.
            if (DateUtils.isToday(MMKVUtil.decodeLong("last_report_time", 0L))) {
                TLog.i(TAG, "last report key")
                return
            }
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "remote_service"
                ),
                false, ReportCallback("last_report_time")
            )
        }catch (t: Throwable){
            t.printStackTrace()
        }

    }

    /**
     * The radius argument receives avatarSize, so the default image is rounded with the same pixel
     * value used as the avatar size.
     */
    private fun setDefaultAvatar(radius: Int, rv: RemoteViews) {
        val defaultAvatar = BitmapFactory.decodeResource(context.getResources(), Drawable2.default_avatar)
        val roundedRectBitmap = ImageUtil.createRoundedRectBitmap(defaultAvatar, radius)
        rv.setImageViewBitmap(IdRes.avatar, roundedRectBitmap)
    }

    /**
     * Returns null, which tells getViewAt to render natively, when the script is missing, when the
     * call fails, or when the first return value is not a RemoteViews.
     */
    private fun tryRenderWithLua(friend: WidgetFriend, position: Int): RemoteViews? {
        val script = LuaScriptRunner.loadScript(context, "widget/friend_list_render.lua") ?: return null

        val ctxArg = CoerceJavaToLua.coerce(context)
        val friendArg = CoerceJavaToLua.coerce(friend)
        val posArg = LuaValue.valueOf(position)
        val isSmallArg = LuaValue.valueOf(isSmallWidget)

        val listSize = friendList?.size ?: 0

        val sizeArg = LuaValue.valueOf(listSize)
        val avatarSizeArg = LuaValue.valueOf(avatarSize)
        val preloadedArg = LuaValue.valueOf(imagesPreloaded)

        // renderItem receives exactly these seven values in this order: context, friend, position,
        // small flag, list size, avatar size and preloaded flag; reordering here breaks the
        // script's parameters.
        val args = LuaValue.varargsOf(arrayOf<LuaValue>(
            ctxArg, friendArg, posArg, isSmallArg, sizeArg, avatarSizeArg, preloadedArg
        ))

        val result: Varargs = LuaScriptRunner.callFunction(bindCache, script, "renderItem", args) { e: Throwable, phase: String, _: Varargs? ->
            TLog.e(TAG, phase, e)
        } ?: return null
        // Only the first Lua return value is inspected.
        val rv = result.arg1().touserdata()

        val rvResult = if (rv is RemoteViews) rv else null
        if (rvResult != null && debugLogging) {
            TLog.d(TAG, "Lua rendered position:$position ${Thread.currentThread().name}")
        }
        return rvResult
    }

    /**
     * Sets every per-row view except the avatar. Each visibility is set explicitly in both
     * branches, so a recycled RemoteViews never keeps a stale icon.
     */
    private fun bindFriendViews(rv: RemoteViews, friend: WidgetFriend, position: Int) {
        rv.setTextViewText(IdRes.nickname, friend.nickname)

        val list = friendList
        // The divider is hidden only on the last row of the normal widget; for example, with 4
        // friends, position 3 hides it. The small layout's divider is never touched.
        if (!isSmallWidget && list != null && list.size == position + 1) {
            rv.setViewVisibility(IdRes.divider, View.INVISIBLE)
        }else if (!isSmallWidget){
            rv.setViewVisibility(IdRes.divider, View.VISIBLE)
        }

        if (friend.relationValue != FriendRelation.WIDGET_FRIEND_RELATION_UNKNOWN) {
            rv.setViewVisibility(IdRes.relation_icon, View.VISIBLE)

            val relationIcon = getRelationIcon(friend)

            // The sentinel from relationIcons means the badge is downloaded. The gold check below
            // does not apply on this branch, so a server badge takes precedence over gold.
            if (relationIcon == -1) {
                val bitmap = CloudInfinite.syncGetBitmap(
                    context, friend.badgeUrl, Integer.MIN_VALUE, imagesPreloaded, WidgetImageFailedScene.FRIEND_BADGE, if (imagesPreloaded) 1000 else glideTimeoutMs
                )
                if (bitmap != null) {
                    rv.setViewVisibility(IdRes.relation_icon, View.VISIBLE)
                    rv.setImageViewBitmap(IdRes.relation_icon, bitmap)
                } else {
                    TLog.w(TAG, "bitmap is null for ${friend.nickname}")
                    rv.setViewVisibility(IdRes.relation_icon, View.INVISIBLE)
                }
            } else if (friend.hasGold == 1) {
                // For a mapped relation, gold status replaces the relation icon.
                rv.setImageViewResource(IdRes.relation_icon, Drawable2.relation_gold)
            } else {
                rv.setImageViewResource(IdRes.relation_icon, relationIcon)
            }
        } else {
            // Even with no relation, a gold friend still shows the gold icon.
            if (friend.hasGold == 1) {
                rv.setViewVisibility(IdRes.relation_icon, View.VISIBLE)
                rv.setImageViewResource(IdRes.relation_icon, Drawable2.relation_gold)
            } else {
                rv.setViewVisibility(IdRes.relation_icon, View.INVISIBLE)
            }
        }

        // The slot is made visible whenever a URL exists; a failed download shows the bundled
        // default icon instead of hiding it.
        if (friend.highlightIcon.length > 0) {
            val highlightIconSize = context.getResources().getDimensionPixelSize(DimenRes.highlight_icon_size)
            val heightIcon = CloudInfinite.syncGetBitmap(
                context, friend.highlightIcon, highlightIconSize, imagesPreloaded, WidgetImageFailedScene.FRIEND_BADGE, if (imagesPreloaded) 1000 else glideTimeoutMs
            )
            rv.setViewVisibility(IdRes.highlight_icon, View.VISIBLE)
            if (heightIcon != null) {
                rv.setImageViewBitmap(IdRes.highlight_icon, heightIcon)
            } else {
                rv.setImageViewResource(IdRes.highlight_icon, Drawable2.highlight_icon_default)
            }
        } else {
            rv.setViewVisibility(IdRes.highlight_icon, View.INVISIBLE)
        }

        val statusDefaultColor = context.resources.getColor(AppWidgetColorRes.status_default)
        val (statusTextColor, statusTxt) = resolveOnlineStatus(friend, statusDefaultColor)

        rv.setTextViewText(IdRes.status_text, statusTxt)
        rv.setTextColor(IdRes.status_text, statusTextColor)
    }

    /**
     * Returns 0 while friendList is null, which covers both before onCreate and a missing list.
     */
    override fun getCount(): Int {
        TLog.d(TAG, "getCount:" + friendList?.size + " " + Thread.currentThread().name)
        return if (friendList != null) friendList!!.size else 0
    }

    /**
     * Marks a refresh as in progress, renders via Lua when the patch config allows it, and
     * otherwise renders natively. Any exception falls through to an empty row of the correct
     * layout.
     */
    override fun getViewAt(position: Int): RemoteViews? {
        try {
            // The flag becomes true for any in-range position and false otherwise.
            isRefreshing.set(position < friendList!!.size)
            val friend = friendList!![position]

            // 尝试Lua渲染
            val luaView = if (WidgetPatchConfig.enableBaseListLua()) {
                tryRenderWithLua(friend, position)
            } else null

            return if (luaView != null) luaView else createCustomView(friend, position)
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "getViewAt " + Thread.currentThread().name, t)
        } finally {
            // Reaching the last position ends the pass and wakes any onCreate blocked in
            // waitForRefresh, whether or not that row rendered successfully.
            if (position == (friendList!!.size - 1)) {
                finishRefresh()
                TLog.d(TAG, "getCustomView ${Thread.currentThread().name} " + "update done, position:$position" + " isRefreshing:${isRefreshing.get()}")
            }
        }
        TLog.e(TAG, "friendList is return default view")
        val layoutId = if (isSmallWidget) LayoutIds.friend_item_small else LayoutIds.friend_item
        return RemoteViews(context.packageName, layoutId)
    }

    override fun getLoadingView(): RemoteViews? {
        return RemoteViews(context.packageName, LayoutIds.friend_item_loading)
    }

    /**
     * Native rows in both sizes and any Lua-returned view are all reported as one view type.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Ids are positions; with hasStableIds returning true, the host treats a row at the same index
     * as the same item.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each step is wrapped in one try, so a failure part-way leaves later steps, including
     * bindCache.start, unexecuted.
     */
    override fun onCreate() {
        try {
            val synchronize = WidgetConfigMgr.optBool("sync_refresh_friend_list", false)
            TLog.d(TAG, "RemoteViewsFactory onCreate, reuseFactory:$reuseFactory isRefreshing:${isRefreshing.get()}")
            // 复用的factory若仍在刷新，先等待上一轮刷新结束
            if (isRefreshing.get() && reuseFactory && synchronize) {
                // Blocks only when all three hold: a pass is still marked in progress, the factory
                // is being reused, and sync_refresh_friend_list is enabled.
                waitForRefresh()
            }
            // Order matters: preloadImages needs friendList from getData, plus glideTimeoutMs and
            // avatarSize, which its background tasks read from this factory.
            getData()
            loadGlideTimeout()
            val offset = context.resources.getDimensionPixelOffset(DimenRes.avatar_size)
            avatarSize = offset
            preloadImages()
            TLog.d(TAG, "RemoteViewsFactory onCreate, timeoutInMs:$glideTimeoutMs ${Thread.currentThread().name}")
            bindCache.start()
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Only restarts the Lua bind cache; the friend list is not re-read here, so new data arrives
     * only through onCreate after updateIntent.
     */
    override fun onDataSetChanged() {
        TLog.i(TAG,"onDataSetChanged friendList:${friendList?.size} ${Thread.currentThread().name}")
        bindCache.stop()
        bindCache.start()
    }

    /**
     * Stops the bind cache and flushes logs; failures are swallowed so teardown always completes.
     */
    override fun onDestroy() {
        TLog.w(TAG, "onDestroy ")
        try {
            bindCache.stop()
            WidgetConfigMgr.syncTLogIfConfig()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Takes the lock before signalling so that a waiter cannot miss the wake-up between checking
     * the flag and awaiting.
     */
    fun finishRefresh() {
        // 重置刷新标志并唤醒等待的线程
        refreshLock.withLock {
            TLog.w(TAG, "refreshDone: isRefreshing set to true notify Done thread: ${Thread.currentThread().name}")
            isRefreshing.set(false)
            refreshCondition.signalAll()
        }
    }

    /**
     * The new intent and reuse flag take effect only at the next getData, which onCreate calls.
     */
    fun updateIntent(intent: Intent, reuseFactory: Boolean) {
        this.intent = intent
        this.reuseFactory = reuseFactory
    }

    /**
     * Loops while a pass is marked in progress. With timeout_await enabled, which is the default,
     * each round waits at most 2 * 1000000 ns = 2 ms. Because the flag is then cleared, the loop
     * ends after one round.
     */
    fun waitForRefresh() {
        refreshLock.withLock {
            try {
                TLog.w(TAG, "to waitRefreshingDone...")
                while (isRefreshing.get()) {
                    if (debugLogging) {
                        TLog.w(TAG, "waitRefreshingDone: waiting refresh to done... cur thread:${Thread.currentThread().name}...")
                    }
                    val synchronize = WidgetConfigMgr.optBool("timeout_await", true)
                    if (synchronize) {
                        val waitTimeLeft = refreshCondition.awaitNanos(2 * 1000000L)
                        // 等待一次后即清除刷新标志
                        isRefreshing.set(false)
                        TLog.w(TAG, "waitRefreshingDone: waitTimeLeft:$waitTimeLeft")
                    } else {
                        // Without the timeout, the thread waits until finishRefresh signals; if
                        // the last row is never requested, this wait does not end.
                        refreshCondition.await()
                    }
                }
                TLog.w(TAG, "waitRefreshingDone: refresh done, schedule next. cur thread:  ${Thread.currentThread().name}")
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }
}
