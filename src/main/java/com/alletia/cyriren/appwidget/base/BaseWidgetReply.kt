/*
 * Fields shared by all widget replies. kv is saved by AlarmIntervalProvider, config.aRefreshTime
 * sets the alarm, and statCookie goes into jump links.
 */
package com.alletia.cyriren.appwidget.base

import androidx.annotation.Keep
import com.alletia.cyriren.appwidget.friend.Config
import com.alletia.cyriren.utils.net.Result

/** Base of every widget reply (Gson model); CoreNet reads the error part of Result. */
@Keep
open class BaseWidgetReply : Result() {
    var md5: String? = null
    var statCookie: String? = null
    var kv: Map<String, String>? = null
    var config: Config? = null
}
