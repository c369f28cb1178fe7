/*
 * Builds the home-screen widget's views and pushes them to AppWidgetManager before returning them.
 * When the patch config enables it, getRemoteViews tries a Lua script first. It falls back to
 * native building when the script fails to load or does not return a RemoteViews. The native path
 * takes the first match of three cases: the no-auth error layout, the network-error layout, or the
 * battle content layout. In the loading state only the bare content layout is pushed. Reply JSON
 * falls back to BattleReqService's cache when no content arrives, and Gson parses it.
 */
package com.alletia.cyriren.appwidget.battle

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import luascript.LuaScriptRunner
import com.google.gson.Gson
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.BaseAppWidget
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.battle.Battle.BattleWidgetReply
import com.alletia.cyriren.appwidget.dynamic.WidgetPatchConfig
import com.alletia.cyriren.appwidget.util.NewCommWidgetHelper
import com.alletia.cyriren.utils.UserMgr
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.CoerceJavaToLua

class CyrirenBattleWidget : BaseAppWidget<BattleWidgetReply>() {

    companion object {
        private const val TAG = "CyrirenBattleWidget"

        private var testCnt = 0

        fun getTestCnt() : Int {
            return testCnt
        }
    }

    override fun onBindRemoteViewEvent(
        showErrorLayout: Boolean,
        showLoadingStatus: Boolean,
        remoteViews: RemoteViews,
        context: Context,
        widgetId: Int,
        forceUpdate: Boolean,
        extra: String?
    ) {
        // No extra events to bind for this widget.
    }

    override fun getRemoteViews(
        context: Context,
        showErrorLayout: Boolean,
        widgetId: Int,
        widgetReply: BattleWidgetReply?,
        showLoadingStatus: Boolean,
        extra: String?
    ): RemoteViews {
        // Prefer the patched Lua layout, fall back to the native one.
        if (WidgetPatchConfig.enableBattleLua()) {
            // buildLuaViews returns null when the script cannot be loaded or its first result is
            // not a RemoteViews; only then is the warning logged and the native layout built.
            val luaViews = buildLuaViews(context, showErrorLayout, widgetId, widgetReply, showLoadingStatus, extra)
            if (luaViews != null) {
                return luaViews
            }
            TLog.w(TAG, "${getWidgetInternalType()} Lua getRemoteViews failed, fallback to native")
        }
        return buildNativeViews(context, showErrorLayout, widgetId, widgetReply, showLoadingStatus, extra)
    }

    private fun buildNativeViews(
        context: Context,
        showErrorLayout: Boolean,
        widgetId: Int,
        widgetReply: BattleWidgetReply?,
        showLoadingStatus: Boolean,
        extra: String?
    ): RemoteViews {
        TLog.d(TAG, "${getWidgetInternalType()} getRemoteViews showLoadingStatus:$showLoadingStatus")
        // showErrorLayout takes priority over the loading and network flags. This branch binds the
        // refresh event and pushes the no-auth views itself, so the caller receives views that are
        // already applied.
        if (showErrorLayout) {
            TLog.d(TAG, "${getWidgetInternalType()} bindNoAuth")
            val rvs = RemoteViews(context.packageName, LayoutIds.noAuthWidget)
            rvs.setViewVisibility(IdRes.noAuthLayout, View.VISIBLE)
            NewCommWidgetHelper.bindExceptionStateRefreshEvent(context, widgetId, rvs, false, true, getWidgetInternalType())
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rvs)
            return rvs
        }
        // This counts as a network error only when the device is offline and there is no reply at
        // all, so a cached reply still renders the content layout offline.
        val isNetError = AppWidgetHelper.isNetworkDisConnected(context) && widgetReply == null
        // The error branch returns from the whole function, so only the else branch gives rvs its
        // value. The loading state suppresses the network-error layout even when offline.
        val rvs = if (!showLoadingStatus && isNetError) {
            TLog.d(TAG, "${getWidgetInternalType()} bindNetError")
            val rvs = RemoteViews(context.packageName, LayoutIds.netErrorWidget)
            rvs.setViewVisibility(IdRes.netErrorLayout, View.VISIBLE)
            NewCommWidgetHelper.bindExceptionStateRefreshEvent(context, widgetId, rvs, true, false, getWidgetInternalType())
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rvs)
            return rvs
        } else {
            RemoteViews(context.packageName, LayoutIds.battleWidget)
        }

        TLog.d(TAG, "${getWidgetInternalType()} bindContentView showLoadingStatus:$showLoadingStatus")
        val defaultJumpUrl = widgetReply?.config?.defaultJump
        // With a null reply, both the default jump and the stat cookie passed here are null; the
        // "from=global" parameter is added in every case.
        val jumpUri = AppWidgetHelper.getFinalJumpUri(defaultJumpUrl, widgetReply?.statCookie, mapOf("from" to "global"))
        // Request code offset keeps the click intent unique per widget.
        AppWidgetHelper.bindOnOnClick(context, rvs, IdRes.contentLayout,
            widgetId + 11109, jumpUri)
        // This explicitly shows the content panel and hides both error panels, so only the content
        // is visible on the battle layout.
        rvs.setViewVisibility(IdRes.contentLayout, View.VISIBLE)
        rvs.setViewVisibility(IdRes.netErrorLayout, View.GONE)
        rvs.setViewVisibility(IdRes.noAuthLayout, View.GONE)
        // In the loading state the layout is pushed with only the click target bound. The
        // background, refresh binding and reply data are all skipped.
        if (showLoadingStatus) {
            TLog.d(
                TAG,
                "${getWidgetInternalType()} showLoadingStatus bindNormalLayoutRefresh"
            )
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rvs)
            return rvs
        }

        // The background is requested only for a non-empty URL. The download receives rvs and
        // widgetId, so the image can be applied after this method has already pushed the views.
        val bgUrl = widgetReply?.config?.bigBackground
        if (!bgUrl.isNullOrEmpty()) {
            CloudInfinite.downloadBgAsync(
                context,
                bgUrl,
                rvs,
                context.resources.getDimensionPixelSize(DimenRes.backgroundSize),
                IdRes.backgroundImage,
                widgetId,
                WidgetImageFailedScene.BATTLE_BG
            )
        }

        // All bindings are applied to rvs before the final updateAppWidget call so that the pushed
        // views contain them.
        BattleWidgetHelper.bindNormalLayoutRefresh(context, widgetId, rvs, false)
        BattleWidgetHelper.bindBaseInfo(context, rvs, widgetId, widgetReply)
        BattleWidgetHelper.bindLeftPart(context, rvs, widgetId, widgetReply)
        AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rvs)
        return rvs
    }

    private fun buildLuaViews(
        context: Context,
        showErrorLayout: Boolean,
        widgetId: Int,
        widgetReply: BattleWidgetReply?,
        showLoadingStatus: Boolean,
        extra: String?
    ): RemoteViews? {
        // If the script cannot be loaded, this returns null and getRemoteViews uses the native
        // layout.
        val script = LuaScriptRunner.loadScript(context, "widget/battle_widget_remote_views.lua") ?: return null
        // The Lua getRemoteViews receives seven positional arguments in this order: this widget,
        // context, showErrorLayout, widgetId, the reply or nil, showLoadingStatus, and extra or
        // nil. The script must read them in the same order.
        val luaArgs = LuaValue.varargsOf(
            arrayOf(
                CoerceJavaToLua.coerce(this),
                CoerceJavaToLua.coerce(context),
                LuaValue.valueOf(showErrorLayout),
                LuaValue.valueOf(widgetId),
                widgetReply?.let { CoerceJavaToLua.coerce(it) } ?: LuaValue.NIL,
                LuaValue.valueOf(showLoadingStatus),
                extra?.let { LuaValue.valueOf(it) } ?: LuaValue.NIL
            )
        )
        // The lambda tests whether the first returned value wraps a RemoteViews. A null result
        // makes this method return null.
        val result = LuaScriptRunner.callLuaFunction(
            script = script,
            functionName = "getRemoteViews",
            logKey = "getRemoteViews_battle",
            args = luaArgs,
            scriptAssetPath = "widget/battle_widget_remote_views.lua"
        ) { it.arg1().touserdata() is RemoteViews } ?: return null
        // The safe cast turns any non-RemoteViews first value into null instead of throwing.
        return result.arg1().touserdata() as? RemoteViews
    }

    override fun getCacheRsp(widgetId: Int): String {
        return BattleReqService.internalGetRspCache()
    }

    override fun fallbackDefaultContent(content: String?, widgetId: Int, extra: String?): String? {
        val cache = getCacheRsp(widgetId)
        // The cache replaces content only when content is null or empty and the cache is
        // non-empty. For example, content "" with a cached JSON string returns the cache, while
        // content null with an empty cache returns null.
        val result = if (content.isNullOrEmpty() && cache.isNotEmpty()) {
            // The cached reply is logged only when the user environment value is 0.
            if (UserMgr.getInstance().env == 0) {
                TLog.d(TAG, "${getWidgetTypeStr()} use cached widget reply for $widgetId  cache:$cache")
            }
            cache
        } else {
            content
        }
        return result
    }

    override fun getWidgetInternalType(): WidgetInternalType {
        return WidgetInternalType.TYPE_BATTLE_RECORD
    }

    override fun getWidgetType(): WidgetType {
        return WidgetType.TYPE_BATTLE_RECORD
    }

    override fun getWidgetTypeStr(): String {
        return "battle"
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // The base class's disable handling runs before the battle cache is cleared.
        BattleReqService.clearWidgetCache()
    }

    override fun onSystemUpdateReq(widgetId: Int) {
        // The !! throws if the base class has no context at the time of the call.
        BattleReqService().refreshDataAsync(context!!, widgetId, "update_widget_data", Bundle.EMPTY)
    }

    override fun deserializeReply(rsp: String?): BattleWidgetReply? {
        // A null response gives null. Gson parses any other string, and a parse exception is not
        // caught here.
        if (rsp == null) return null
        return Gson().fromJson(rsp, BattleWidgetReply::class.java)
    }

}
