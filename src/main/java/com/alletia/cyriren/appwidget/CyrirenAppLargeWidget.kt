/*
 * Builds the RemoteViews for a 4x2 widget, either through an optional Lua script or through a
 * native path that shows one of three containers: wow, friend or battle. getRemoteViews tries the
 * Lua script only when the patch config enables it, and falls back to getRemoteViewsNative when
 * the script is missing or yields no RemoteViews. The native path handles the not-logged-in and
 * offline states first. It then sets the page indicators from the strategy flags and hands the
 * reply to one bind method, which shows its own container and hides the other two. The mode
 * strategy and curWidget are shared state: onUpdate rebuilds the strategy and reads curWidget from
 * the intent before the base update runs. Fallback content, deserialization and system update
 * requests all pass curWidget to the strategy.
 */
package com.alletia.cyriren.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.RemoteViews

import lua.LuaScriptRunner

import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.combine.CombineWidgetHelper
import com.alletia.cyriren.appwidget.combine.SmartWidgetHelper
import com.alletia.cyriren.appwidget.dynamic.WidgetPatchConfig
import com.alletia.cyriren.appwidget.friend.LargeFriendReqService
import com.alletia.cyriren.appwidget.friend.WidgetReply
import com.alletia.cyriren.appwidget.smartwidget.AccompanyWidgetReply
import com.alletia.cyriren.appwidget.smartwidget.WowWidgetHelper

import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.jse.CoerceJavaToLua

/**
 * 4x2 伙伴组队
 *
 * 显示队友组队状态 或 多图模式
 */
class CyrirenAppLargeWidget : BaseAppWidget<BaseWidgetReply>() {

    companion object {
        private const val TAG = "CyrirenAppLargeWidget"
    }

    /**
     * Filled on first use by the strategy getter and replaced on every onUpdate, so it can be read
     * before onUpdate has run.
     */
    private var modeStrategy: LargeWidgetModeStrategy? = null

    /**
     * 当前组件的模式策略（普通组队、聚合好友、智能桌面模式）
     */
    internal val strategy: LargeWidgetModeStrategy
        get() {
            // Creates the strategy on first access, so callers such as getWidgetTypeStr get one
            // even before any onUpdate.
            if (modeStrategy == null) {
                modeStrategy = LargeWidgetModeStrategy.Companion.create()
            }
            return modeStrategy!!
        }

    /**
     * 多图模式下PageView滚动圆点所选
     */
    internal var curWidget: WidgetCommonType.WidgetInternalType? = null


    /**
     * 朋友tab-快捷组队组件状态处理事件
     */
    override fun onBindRemoteViewEvent(
        showLoading: Boolean,
        hasData: Boolean,
        remoteViews: RemoteViews,
        context: Context,
        appWidgetId: Int,
        isManual: Boolean,
        from: String?
    ) {
    }

    override fun getCacheRsp(appWidgetId: Int): String {
        return ""
    }

    override fun getRemoteViews(
        context: Context,
        noAuth: Boolean,
        appWidgetId: Int,
        replyOrigin: BaseWidgetReply?,
        isManual: Boolean,
        from: String?
    ): RemoteViews {
        // The Lua attempt is timed and logged whether it succeeds or not; a null result falls
        // through to the native builder below.
        if (WidgetPatchConfig.enableLargeFriendLua()) {
            val startTime = System.currentTimeMillis()
            val luaViews = tryGetRemoteViewsWithLua(context, noAuth, appWidgetId, replyOrigin, isManual, from)
            TLog.d(TAG, "Lua getRemoteViews cost: ${System.currentTimeMillis() - startTime}")
            if (luaViews != null) {
                return luaViews
            }
            TLog.w(TAG, "Lua getRemoteViews failed, fallback to native")
        }
        return getRemoteViewsNative(context, noAuth, appWidgetId, replyOrigin, isManual, from)
    }

    /**
     * 通过 Lua 脚本生成界面，失败时返回 null
     */
    private fun tryGetRemoteViewsWithLua(
        context: Context,
        noAuth: Boolean,
        appWidgetId: Int,
        replyOrigin: BaseWidgetReply?,
        isManual: Boolean,
        from: String?
    ): RemoteViews? {
        // A missing script ends here with null, which makes getRemoteViews use the native path.
        val script = LuaScriptRunner.loadScript(context, "widget/large_widget_remote_views.lua") ?: return null
        // Arguments are positional, so the script must read them in this order: widget, context,
        // noAuth, appWidgetId, reply, isManual, from, combine flag, curWidget, strategy. A null
        // reply, from or curWidget is passed as Lua nil.
        val args: Varargs = LuaValue.varargsOf(
            arrayOf<LuaValue>(
                CoerceJavaToLua.coerce(this),
                CoerceJavaToLua.coerce(context),
                LuaValue.valueOf(noAuth),
                LuaValue.valueOf(appWidgetId),
                if (replyOrigin != null) CoerceJavaToLua.coerce(replyOrigin) else LuaValue.NIL,
                LuaValue.valueOf(isManual),
                if (from != null) LuaValue.valueOf(from) else LuaValue.NIL,
                LuaValue.valueOf(strategy.enableCombineWidget),
                curWidget?.let { CoerceJavaToLua.coerce(it) } ?: LuaValue.NIL,
                CoerceJavaToLua.coerce(strategy)
            )
        )
        // The lambda accepts a result only when its first value wraps a RemoteViews; a null from
        // callFunction ends the method with null.
        val result = LuaScriptRunner.callFunction(
            script,
            "getRemoteViews",
            "getRemoteViews_large",
            args,
            "widget/large_widget_remote_views.lua"
        ) { it.arg1().touserdata() is RemoteViews } ?: return null
        // The safe cast returns null instead of throwing when the first value is not a
        // RemoteViews.
        return result.arg1().touserdata() as? RemoteViews
    }

    /**
     * Resolves curWidget from the intent, the reply and its old value before any branch, so the
     * early-return states and the log below see the corrected page type. Every return path pushes
     * its view to AppWidgetManager itself before returning it.
     */
    private fun getRemoteViewsNative(
        context: Context,
        noAuth: Boolean,
        appWidgetId: Int,
        replyOrigin: BaseWidgetReply?,
        isManual: Boolean,
        from: String?
    ): RemoteViews {
        // 更新页面容器状态
        curWidget = strategy.tryFixCurWidgetType(intent, replyOrigin, curWidget)

        TLog.d(
            TAG,
            "getRemoteViews strategy:${strategy.javaClass.simpleName} curWidget:$curWidget showLoadingStatus:$isManual from:$from replyNull:${replyOrigin == null} noAuth:$noAuth"
        )

        // 未登陆
        if (noAuth) {
            TLog.d(TAG, "bindNoAuth")
            // The no-auth layout only gets an open-game tap action; its request id is appWidgetId
            // plus a fixed offset, not the widget id itself.
            val targetView = RemoteViews(
                context.packageName,
                LayoutIds.widget_large_no_auth
            )
            targetView.setViewVisibility(IdRes.no_auth_layout, View.VISIBLE)
            AppWidgetHelper.bindOpenGameEvent(
                context,
                appWidgetId + 133343,
                true,
                targetView,
                AppWidgetHelper.OpenGameScene.UNIVERSAL,
                null
            )
            // Pushes the view right away, so the early return leaves the widget on screen matching
            // the returned view.
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, targetView)
            return targetView
        }

        // 网络异常
        val isNetworkError =
            AppWidgetHelper.isNetworkDisConnected(context) && replyOrigin == null
        // Manual refreshes skip the error page. For example, with isManual true, no network and a
        // null reply, the code falls through to the normal layout.
        if (!isManual && isNetworkError) {
            TLog.d(TAG, "bindNetError curWidget:$curWidget")
            val targetView = RemoteViews(
                context.packageName,
                LayoutIds.widget_large_net_error
            )
            targetView.setViewVisibility(IdRes.net_error_layout, View.VISIBLE)
            AppWidgetHelper.bindRefreshEvent(
                context,
                appWidgetId,
                targetView,
                getWidgetInternalType(),
                true,
                false
            )
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, targetView)
            return targetView
        }

        // Both checks are computed, but the branch order below gives wow priority when both are
        // true.
        val isWOWM = strategy.isWowWidget(replyOrigin, curWidget)
        val isFriend = strategy.isFriendWidget(replyOrigin, curWidget)

        val isLeisureMode = strategy.isLeisureMode(replyOrigin)

        val isWelcomeMode = strategy.isWelcomeMode(replyOrigin)

        // All containers and both error overlays live in this one layout, so every visibility that
        // matters is set explicitly below.
        val targetView = RemoteViews(context.packageName, LayoutIds.widget_large)

        //设置transform的方向
        CombineWidgetHelper.setUpFriendWidgetLayoutDirection(
            targetView,
            strategy.enableCombineWidget,
            strategy.enableSmartWidget
        )

        // 点击刷新按钮
        if (!isManual && replyOrigin == null) {
            // An automatic update with no reply still gets a refresh tap, so the user can retry;
            // manual updates skip this binding.
            TLog.d(TAG, "widgetReply is null, bindRefresh")
            AppWidgetHelper.bindRefreshEvent(
                context,
                appWidgetId,
                targetView,
                getWidgetInternalType(),
                false,
                false
            )
        }

        // 隐藏错误页面
        targetView.setViewVisibility(IdRes.net_error_layout, View.GONE) // 网络异常
        // Both error overlays are hidden in the normal layout, since only the early-return layouts
        // show them.
        targetView.setViewVisibility(IdRes.no_auth_layout, View.GONE) // 未登陆

        // 多图模式，显示点/滚动条
        if (strategy.enableCombineWidget) {
            // When curWidget is still null, the stored page is used to decide which page the pager
            // shows.
            CombineWidgetHelper.bindPageWidgetAction(
                context,
                targetView,
                appWidgetId,
                curWidget ?: CombineWidgetHelper.getStoredWidget(),
                replyOrigin
            )
            targetView.setViewVisibility(IdRes.page_indicator, View.VISIBLE)
        } else {
            targetView.setViewVisibility(IdRes.page_indicator, View.GONE)
        }

        if (strategy.enableSmartWidget) {
            targetView.setViewVisibility(IdRes.smart_page_layout, View.VISIBLE)
            // The smart pager is bound with a fixed numeric argument and the fixed internal type
            // of this widget, not with curWidget.
            SmartWidgetHelper.bindPageWidgetAction(
                context,
                targetView,
                appWidgetId,
                4444,
                WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
            )
        } else {
            // With smart mode off, both the indicator and the layout are hidden; with it on, only
            // the layout is made visible here.
            targetView.setViewVisibility(IdRes.smart_page_indicator, View.GONE)
            targetView.setViewVisibility(IdRes.smart_page_layout, View.GONE)
        }

        TLog.d(TAG, "isWOWWidget:$isWOWM isFriendWidget:$isFriend isLeisureMode:$isLeisureMode isWelcomeMode:$isWelcomeMode")

        // Priority is wow, then friend, and battle otherwise, so a reply matching neither check
        // lands in the battle view.
        if (isWOWM) {
            bindWowView(targetView, replyOrigin, context, appWidgetId, isManual, from)
        } else if (isFriend) {
            bindFriendView(targetView, replyOrigin, context, appWidgetId, isManual, from, isLeisureMode, isWelcomeMode)
        } else {
            bindBattleView(targetView, replyOrigin, context, appWidgetId, isManual, from)
        }

        // Final push of the fully bound view; the same object is returned to the caller.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, targetView)
        TLog.d(TAG, "updateAppWidget getRemoteViews end")
        return targetView
    }

    private fun bindBattleView(
        targetView: RemoteViews,
        widgetReply: BaseWidgetReply?,
        context: Context,
        appWidgetId: Int,
        isManual: Boolean,
        from: String?
    ) {
        // In smart mode the battle data is nested in AccompanyWidgetReply.brwidget, so any other
        // reply type becomes null; outside smart mode the whole reply is passed on.
        val battleReply =
            if (strategy.enableSmartWidget) (widgetReply as? AccompanyWidgetReply)?.brwidget else widgetReply

        CombineWidgetHelper.bindBattleWidget(
            context,
            appWidgetId,
            battleReply,
            isManual,
            targetView
        )

        // 显示战斗，隐藏好友和WOW
        targetView.setViewVisibility(IdRes.battle_layout, View.VISIBLE)
        targetView.setViewVisibility(IdRes.friend_layout, View.GONE)
        targetView.setViewVisibility(IdRes.wow_layout, View.GONE)
    }

    private fun bindFriendView(
        targetView: RemoteViews,
        widgetReply: BaseWidgetReply?,
        context: Context,
        appWidgetId: Int,
        isManual: Boolean,
        from: String?,
        isLeisureMode: Boolean,
        isWelcomeMode: Boolean
    ) {
        // In smart mode the friend data comes from AccompanyWidgetReply.widget; otherwise the
        // reply must itself be a WidgetReply, and any other type gives null.
        var friendReply =
            if (strategy.enableSmartWidget) (widgetReply as? AccompanyWidgetReply)?.widget
            else (widgetReply as? WidgetReply)

        // Default friend data is substituted only in plain mode, with neither combine nor smart
        // enabled. It is built from strategy content and deserializeReply, which yields null on
        // any parse error.
        if (friendReply?.friends == null && !strategy.enableCombineWidget && !strategy.enableSmartWidget) {
            // 使用默认的好友数据
            friendReply = deserializeReply(fallbackDefaultContent(null, 0, null)) as? WidgetReply
        }

        // When friends are still null outside smart mode, binding is skipped so the old friend
        // content stays, yet the containers below are still toggled. For example, with combine on,
        // smart off and no friends, nothing is rebound.
        if (friendReply?.friends == null && !strategy.enableSmartWidget) {
            // 旧的组件不替换
            TLog.d(
                TAG,
                "current friend view, but data from $from is null, keep origin view"
            )
        } else {
            CombineWidgetHelper.bindFriendWidget(context,
                appWidgetId, friendReply, isManual, targetView, isLeisureMode, isWelcomeMode, intent?.extras)
        }

        // 显示好友，隐藏战斗和WOW
        targetView.setViewVisibility(IdRes.friend_layout, View.VISIBLE)
        targetView.setViewVisibility(IdRes.battle_layout, View.GONE)
        targetView.setViewVisibility(IdRes.wow_layout, View.GONE)
    }

    private fun bindWowView(
        targetView: RemoteViews,
        widgetReply: BaseWidgetReply?,
        context: Context,
        appWidgetId: Int,
        isManual: Boolean,
        from: String?
    ) {
        // Wow data exists only in AccompanyWidgetReply; other reply types pass null to the helper.
        val wowReply = (widgetReply as? AccompanyWidgetReply)?.wowwidget

        WowWidgetHelper.bindWidget(
            context,
            appWidgetId,
            targetView,
            wowReply,
            isManual,
            intent?.extras
        )

        // 显示WOW，隐藏好友和战斗
        targetView.setViewVisibility(IdRes.wow_layout, View.VISIBLE)
        targetView.setViewVisibility(IdRes.friend_layout, View.GONE)
        targetView.setViewVisibility(IdRes.battle_layout, View.GONE)
    }

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType {
        return WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
    }

    override fun getWidgetType(): WidgetCommonType.WidgetType {
        return WidgetCommonType.WidgetType.TYPE_FRIEND
    }

    override fun getWidgetTypeStr(): String {
        // Taken from the current strategy, so the value can change after onUpdate rebuilds it.
        return strategy.widgetTypeString
    }

    override fun fallbackDefaultContent(
        content: String?,
        appWidgetId: Int,
        caller: String?
    ): String {
        // Ignores the content and appWidgetId parameters; the result depends only on the strategy
        // and curWidget, and caller is used only in the log.
        val content = strategy.fallbackDefaultContent(curWidget)
        TLog.d(
            TAG,
            "fallbackDefaultContent from $caller strategy:${strategy.javaClass.simpleName} widgetType:$curWidget"
        )
        return content
    }

    /**
     * Any Throwable from parsing is logged and turned into null, so callers such as bindFriendView
     * branch on null instead of failing.
     */
    override fun deserializeReply(content: String?): BaseWidgetReply? {
        return try {
            strategy.deserializeReply(content, curWidget)
        } catch (e: Throwable) {
            TLog.e(TAG, "deserializeReply error curWidget:$curWidget", e)
            null
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Runs when the last instance of this provider is removed, clearing the stored request
        // time for the 4x2 type and the friend request cache.
        WidgetAlarmMgr.removeSucReqTime(WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2, -1)

        LargeFriendReqService.clearWidgetCache()
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Rebuilds the strategy on every update so changed mode flags take effect. curWidget is
        // read from the update intent before super.onUpdate, so any rendering the base class
        // triggers sees both values.
        modeStrategy = LargeWidgetModeStrategy.Companion.create()
        TLog.d(
            TAG,
            "onUpdate strategy:${strategy.javaClass.simpleName} enableCombine:${strategy.enableCombineWidget} enableSmart:${strategy.enableSmartWidget}"
        )

        curWidget = CombineWidgetHelper.getPageWidget(intent)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onSystemUpdateReq(appWidgetId: Int) {
        // Needs the base class context to be set by the time the system asks for an update;
        // "update_widget_data" is passed to the strategy as the request source.
        strategy.request(context!!, appWidgetId, "update_widget_data", curWidget)
    }
}
