/*
 * Renders the PK widget from a PKWidgetReply: the title, a left and a right side (name, score,
 * avatar) and one tap target on the content. The data reaches it through BaseAppWidget. The cached
 * JSON kept by PkInfoReqService is parsed by deserializeReply, and a system update asks
 * PkInfoReqService for a refresh. Without auth, only the no-auth layout is pushed and none of the
 * PK views are set.
 */
package com.alletia.cyriren.appwidget.pk

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.View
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

/** The PK widget: the followed player against the other side (widget/pkinfo); PkConfigActivity picks the player. */
class CyrirenPopularVSWidget : BaseAppWidget<PK.PKWidgetReply>() {

    override fun getRemoteViews(
        context: Context,
        noAuth: Boolean,
        appWidgetId: Int,
        widgetReply: PK.PKWidgetReply?,
        isLoadingState: Boolean,
        from: String?
    ): RemoteViews {
        val rvs = RemoteViews(context.packageName, if (noAuth) LayoutIds.noAuthWidget else LayoutIds.pkWidget)
        if (!noAuth) {
            rvs.setTextViewText(IdRes.pkTitle, widgetReply?.title ?: "")
            // A missing side hides its name with INVISIBLE, so the slot keeps its space and the
            // layout does not shift. Its name and score are still set to empty strings.
            bindSide(context, rvs, appWidgetId, widgetReply?.left, IdRes.pkLeftName, IdRes.pkLeftScore, IdRes.pkLeftAvatar)
            bindSide(context, rvs, appWidgetId, widgetReply?.right, IdRes.pkRightName, IdRes.pkRightScore, IdRes.pkRightAvatar)
            // The stat cookie and from=global go onto the default jump; a missing config gives
            // getFinalJumpUri a null jump.
            val uri = AppWidgetHelper.getFinalJumpUri(widgetReply?.config?.defaultJump, widgetReply?.statCookie, mapOf("from" to "global"))
            // appWidgetId + 11209 gives each widget its own value; for example, widget 5 uses
            // 11214.
            AppWidgetHelper.bindOnOnClick(context, rvs, IdRes.pkContent, appWidgetId + 11209, uri)
        }
        // The views are pushed to the launcher here and also returned to the caller.
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, rvs)
        return rvs
    }

    private fun bindSide(context: Context, rvs: RemoteViews, widgetId: Int, side: PK.PKSide?, nameId: Int, scoreId: Int, avatarId: Int) {
        rvs.setViewVisibility(nameId, if (side == null) View.INVISIBLE else View.VISIBLE)
        rvs.setTextViewText(nameId, side?.nickname ?: "")
        rvs.setTextViewText(scoreId, side?.score ?: "")
        // The avatar is requested only when a URL is present; otherwise no image is set on the
        // avatar view.
        if (!side?.avatar.isNullOrEmpty()) {
            val size = context.resources.getDimensionPixelSize(DimenRes.AVATAR_SIZE)
            // One dimension feeds all three sizes; for example, a 96 px AVATAR_SIZE passes 48,
            // then 96 by 96.
            CloudInfinite.downloadBgAsync(context, side!!.avatar, rvs, size / 2, avatarId, widgetId,
                WidgetImageFailedScene.FRIEND_LIST_AVATAR, size, size)
        }
    }

    override fun getWidgetTypeStr(): String = "pk"

    override fun getWidgetType(): WidgetType = WidgetType.TYPE_PK

    override fun getWidgetInternalType(): WidgetInternalType = WidgetInternalType.TYPE_PK

    override fun getCacheRsp(appWidgetId: Int): String = PkInfoReqService.internalGetCacheRsp(appWidgetId)

    /**
     * Null or empty content gives a null reply, which getRemoteViews renders with blank text and
     * hidden names.
     */
    override fun deserializeReply(content: String?): PK.PKWidgetReply? =
        if (content.isNullOrEmpty()) null else Gson().fromJson(content, PK.PKWidgetReply::class.java)

    /**
     * Nothing extra is bound per event; every view is set in getRemoteViews.
     */
    override fun onBindRemoteViewEvent(
        noAuth: Boolean, isLoadingState: Boolean, mRemoteViews: RemoteViews, context: Context,
        appWidgetId: Int, isNetError: Boolean, from: String?
    ) {
    }

    /**
     * Non-empty incoming content wins. Otherwise the widget's cached reply is used, and if that is
     * empty too, the incoming null or empty string comes back unchanged.
     */
    override fun fallbackDefaultContent(inComingContent: String?, curWidgetId: Int, from: String?): String? =
        if (inComingContent.isNullOrEmpty()) getCacheRsp(curWidgetId).ifEmpty { inComingContent } else inComingContent

    override fun onSystemUpdateReq(curWidgetId: Int) {
        // context!! throws NullPointerException if the base class has no context yet. The refresh
        // is tagged update_widget_data and carries no extras.
        PkInfoReqService().refreshDataAsync(context!!, curWidgetId, "update_widget_data", Bundle.EMPTY)
    }
}
