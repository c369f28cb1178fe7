/*
 * True only when PageUtil calls the action a page action and it targets the commercial widget; a
 * null type gives false.
 */
package com.alletia.cyriren.appwidget.commercial

import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.util.PageUtil

/** Page actions of the commercial widget. */
object PageableCommercialHelper {
    fun isCommercialPageAction(from: String, t: WidgetInternalType?): Boolean =
        PageUtil.isPageAction(from) && t == WidgetInternalType.TYPE_COMMERCIAL
}
