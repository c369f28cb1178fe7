/*
 * Gson model; a field missing from the JSON keeps 0 or "".
 */
package com.alletia.cyriren.appwidget.base

import androidx.annotation.Keep

/** A tab's message: red dot count and the message id sent back on a tab switch. */
@Keep
class WidgetMsg {
    var reddot: Int = 0
    var msgId: String = ""
}
