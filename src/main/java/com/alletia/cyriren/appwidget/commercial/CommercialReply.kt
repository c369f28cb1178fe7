/*
 * Gson model; when jump is null, CommercialWidget falls back to config.defaultJump.
 */
package com.alletia.cyriren.appwidget.commercial

import androidx.annotation.Keep
import com.alletia.cyriren.appwidget.base.BaseWidgetReply

/** Reply of widget/pcinfo: what the commercial widget shows. */
@Keep
class CommercialReply : BaseWidgetReply() {
    var title: String? = null
    var content: String? = null
    var img: String? = null
    var jump: String? = null
}
