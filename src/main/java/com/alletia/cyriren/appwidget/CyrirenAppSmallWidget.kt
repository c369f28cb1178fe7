/*
 * The 2x2 friend widget on BaseAppWidget. fallbackDefaultContent swaps in SmallFriendReqService's
 * cached reply when no content arrives, and deserializeReply turns the JSON into a WidgetReply.
 * getRemoteViews then picks one of three layouts and pushes it to AppWidgetManager.
 * onSystemUpdateReq starts a fresh asynchronous fetch from SmallFriendReqService.
 */
package com.alletia.cyriren.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.appwidget.friend.SmallFriendReqService
import com.alletia.cyriren.appwidget.friend.WidgetReply
import com.alletia.cyriren.appwidget.util.NewCommWidgetHelper

/**
 * The 2x2 friend widget: online count, refresh button and the friend list (LargeListWidgetService
 * rows with small_widget=true), from SmallFriendReqService's widget/info reply.
 */
class CyrirenAppSmallWidget : BaseAppWidget<WidgetReply>() {

    companion object {
        private const val TAG = "CyrirenAppSmallWidget"
    }

    override fun getRemoteViews(
        context: Context,
        noAuth: Boolean,
        appWidgetId: Int,
        widgetReply: WidgetReply?,
        isLoadingState: Boolean,
        from: String?
    ): RemoteViews {
        // Order matters. No auth wins over everything else. The network-error layout needs all
        // three: not loading, offline and no reply, so being offline with a cached reply still
        // shows the list.
        val rvs = when {
            noAuth -> RemoteViews(context.packageName, LayoutIds.noAuthWidget).also {
                NewCommWidgetHelper.bindExceptionStateRefreshEvent(context, appWidgetId, it, false, true, getWidgetInternalType())
            }
            !isLoadingState && AppWidgetHelper.isNetworkDisConnected(context) && widgetReply == null ->
                RemoteViews(context.packageName, LayoutIds.netErrorWidget).also {
                    NewCommWidgetHelper.bindExceptionStateRefreshEvent(context, appWidgetId, it, true, false, getWidgetInternalType())
                }
            else -> RemoteViews(context.packageName, LayoutIds.widget_small).also {
                // The refresh button is bound even without a reply, so an empty widget can still
                // ask for data.
                AppWidgetHelper.bindRefreshEvent(context, appWidgetId, it, getWidgetInternalType(), false, isLoadingState)
                if (widgetReply != null) {
                    // The list is made visible only when a reply exists; otherwise its visibility
                    // stays as the layout sets it.
                    it.setViewVisibility(IdRes.friendList, View.VISIBLE)
                    AppWidgetHelper.bindListView(context, it, appWidgetId, widgetReply)
                }
            }
        }
        TLog.d(TAG, "getRemoteViews noAuth:$noAuth loading:$isLoadingState reply:${widgetReply != null}")
        // The views are pushed to the host here, before being returned to the caller.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, rvs)
        return rvs
    }

    /**
     * Empty, because getRemoteViews binds every view and click itself.
     */
    override fun onBindRemoteViewEvent(
        noAuth: Boolean,
        isLoadingState: Boolean,
        mRemoteViews: RemoteViews,
        context: Context,
        appWidgetId: Int,
        isNetError: Boolean,
        from: String?
    ) {
    }

    override fun getCacheRsp(appWidgetId: Int): String? = SmallFriendReqService.internalGetRspCache()

    /**
     * null or "" gives null, which getRemoteViews treats as no reply; malformed JSON makes Gson
     * throw JsonSyntaxException.
     */
    override fun deserializeReply(content: String?): WidgetReply? =
        if (content.isNullOrEmpty()) null else Gson().fromJson(content, WidgetReply::class.java)

    /**
     * Null or empty content falls back to the cached reply, which may itself be null.
     */
    override fun fallbackDefaultContent(inComingContent: String?, curWidgetId: Int, from: String?): String? =
        if (inComingContent.isNullOrEmpty()) getCacheRsp(curWidgetId) else inComingContent

    override fun onSystemUpdateReq(curWidgetId: Int) {
        // context!! throws if the base class's context is still null; the fetch is tagged
        // FROM_WIDGET_UPDATE_DATA_EVENT and has no extras.
        SmallFriendReqService().refreshDataAsync(context!!, curWidgetId, FROM_WIDGET_UPDATE_DATA_EVENT, Bundle.EMPTY)
    }

    /**
     * These three identify the widget to the shared code: a type string, the friend type and its
     * 2x2 internal type.
     */
    override fun getWidgetTypeStr(): String = "friend_small"

    override fun getWidgetType(): WidgetType = WidgetType.TYPE_FRIEND

    override fun getWidgetInternalType(): WidgetInternalType = WidgetInternalType.TYPE_FRIEND_2x2
}
