/*
 * Gson model; fields missing from the JSON keep false or "", so an absent flag means neither
 * update nor rollback.
 */
package com.alletia.cyriren.appwidget.dynamic

import androidx.annotation.Keep
import com.alletia.cyriren.utils.net.Result

/** Reply of config/widget_version_update: whether a newer Lua package is to be downloaded. */
@Keep
class WidgetUpdateInfo : Result() {
    var shouldUpdateFlag: Boolean = false
    var shouldRollbackFlag: Boolean = false
    var fileUrl: String = ""
    var md5: String = ""
}
