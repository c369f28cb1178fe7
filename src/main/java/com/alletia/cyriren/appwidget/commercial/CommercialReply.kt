package com.alletia.cyriren.appwidget.commercial

import androidx.annotation.Keep
import com.alletia.cyriren.appwidget.base.BaseWidgetReply

/** Reply of widget/pcinfo; widgets-features completes it. */
@Keep
class CommercialReply : BaseWidgetReply()
