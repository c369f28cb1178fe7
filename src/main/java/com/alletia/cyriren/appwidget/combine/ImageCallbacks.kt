/*
 * Callbacks for CloudInfinite downloads that let a finished image reach the large widget only
 * while the stored page still matches. The three friend-page callbacks share friendShown, and the
 * battle callback checks for the battle record page. None of them looks at the bitmap itself.
 */
package com.alletia.cyriren.appwidget.combine

import android.graphics.Bitmap
import com.alletia.avif.CloudInfinite
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr

// The large widget's background and badge downloads: an image is applied only while its page is still the one shown
// (as CombineWidgetHelper.syncDownload checks): the friend page (or, in smart mode, the leisure page) or the battle page.
private fun friendShown() = CombineWidgetHelper.getStoredWidget().let {
    // Leisure counts only with the smart widget switch on: a stored TYPE_FRIEND_LEISURE with the
    // switch off drops the image.
    it == WidgetInternalType.TYPE_FRIEND_4x2 || (WidgetConfigMgr.enableSmartWidget() && it == WidgetInternalType.TYPE_FRIEND_LEISURE)
}

class BigBackgroundCallback : CloudInfinite.DownloadCallback {
    override fun shouldUpdate(bitmap: Bitmap): Boolean = friendShown()
}

class RightImageCallback : CloudInfinite.DownloadCallback {
    override fun shouldUpdate(bitmap: Bitmap): Boolean = friendShown()
}

class ActivityImageCallback : CloudInfinite.DownloadCallback {
    override fun shouldUpdate(bitmap: Bitmap): Boolean = friendShown()
}

/**
 * As an object, one instance serves every battle background download.
 */
object BattleBackgroundCallback : CloudInfinite.DownloadCallback {
    override fun shouldUpdate(bitmap: Bitmap): Boolean = CombineWidgetHelper.getStoredWidget() == WidgetInternalType.TYPE_BATTLE_RECORD
}
