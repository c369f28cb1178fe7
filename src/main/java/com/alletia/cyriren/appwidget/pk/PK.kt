package com.alletia.cyriren.appwidget.pk

import androidx.annotation.Keep
import com.alletia.cyriren.appwidget.base.BaseWidgetReply

/** The PK widget's request and reply (widget/pkinfo); widgets-features completes the reply. */
class PK {
    enum class PKWidgetType { FOR_POPULARITY_PK, FOR_HOMESTEAD_PK }

    @Keep
    class PKWidgetRequest {
        var pkWidgetType: PKWidgetType = PKWidgetType.FOR_POPULARITY_PK
        var targetId: Long = 0L
        var md5: String? = null
        var standby: Int = 0
        var installVersionName: String? = null
        var widgetInstallVersion: String? = null
    }

    @Keep
    class PKWidgetReply : BaseWidgetReply()
}
