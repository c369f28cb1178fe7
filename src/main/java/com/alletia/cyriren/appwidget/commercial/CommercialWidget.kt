/*
 * The commercial widget on BaseAppWidget. Its reply comes from CommercialReqService, either
 * fetched by onSystemUpdateReq or taken from the cache in fallbackDefaultContent. getRemoteViews
 * shows the title, text and image and binds a tap to the jump link. Without auth it shows only the
 * no-auth layout, with nothing bound.
 */
package com.alletia.cyriren.appwidget.commercial

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.avif.CloudInfinite
import com.alletia.avif.WidgetImageFailedScene
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.BaseAppWidget
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType

/** The commercial widget: the title, text and picture of widget/pcinfo, opening its jump when tapped. */
class CommercialWidget : BaseAppWidget<CommercialReply>() {

    override fun getRemoteViews(
        context: Context,
        noAuth: Boolean,
        appWidgetId: Int,
        widgetReply: CommercialReply?,
        isLoadingState: Boolean,
        from: String?
    ): RemoteViews {
        // The layout choice and the !noAuth check below must agree, because only the commercial
        // layout has the pc views set there.
        val rvs = RemoteViews(context.packageName, if (noAuth) LayoutIds.noAuthWidget else LayoutIds.commercialWidget)
        if (!noAuth) {
            // A null reply sets empty texts instead of leaving the layout's.
            rvs.setTextViewText(IdRes.pcTitle, widgetReply?.title ?: "")
            rvs.setTextViewText(IdRes.pcContent, widgetReply?.content ?: "")
            val img = widgetReply?.img
            if (!img.isNullOrEmpty()) {
                // The image loads asynchronously at backgroundSize pixels into pcImage; with no
                // img the image view is left as it is.
                CloudInfinite.downloadBgAsync(context, img, rvs,
                    context.resources.getDimensionPixelSize(DimenRes.backgroundSize), IdRes.pcImage, appWidgetId,
                    WidgetImageFailedScene.BATTLE_BG)
            }
            // The reply's jump wins over config.defaultJump; statCookie and from=global also go
            // into getFinalJumpUri.
            val uri = AppWidgetHelper.getFinalJumpUri(widgetReply?.jump ?: widgetReply?.config?.defaultJump,
                widgetReply?.statCookie, mapOf("from" to "global"))
            // The request code is the widget id plus a fixed offset, so each widget instance gets
            // its own click intent.
            AppWidgetHelper.bindOnOnClick(context, rvs, IdRes.pcRoot, appWidgetId + 11309, uri)
        }
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, rvs)
        return rvs
    }

    override fun getWidgetTypeStr(): String = "commercial"

    override fun getWidgetType(): WidgetType = WidgetType.TYPE_COMMERCIAL

    override fun getWidgetInternalType(): WidgetInternalType = WidgetInternalType.TYPE_COMMERCIAL

    override fun getCacheRsp(appWidgetId: Int): String = CommercialReqService.internalGetRspCache()

    override fun deserializeReply(content: String?): CommercialReply? =
        if (content.isNullOrEmpty()) null else Gson().fromJson(content, CommercialReply::class.java)

    override fun onBindRemoteViewEvent(
        noAuth: Boolean, isLoadingState: Boolean, mRemoteViews: RemoteViews, context: Context,
        appWidgetId: Int, isNetError: Boolean, from: String?
    ) {
    }

    /**
     * Empty input falls back to the cache; if the cache is "" too, the input comes back unchanged:
     * null in with "" cached gives null.
     */
    override fun fallbackDefaultContent(inComingContent: String?, curWidgetId: Int, from: String?): String? =
        if (inComingContent.isNullOrEmpty()) getCacheRsp(curWidgetId).ifEmpty { inComingContent } else inComingContent

    override fun onSystemUpdateReq(curWidgetId: Int) {
        // context!! throws if the base class has no context yet; the fetch is tagged
        // update_widget_data.
        CommercialReqService().refreshDataAsync(context!!, curWidgetId, "update_widget_data", Bundle.EMPTY)
    }
}
