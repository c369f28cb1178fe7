/*
 * Both functions read the config key widget_md5_enabled, which stays on unless the stored value is
 * something other than "1" or "true".
 */
package com.alletia.cyriren.appwidget

import com.alletia.cyriren.appwidget.base.WidgetConfigMgr

/** One switch: send the cached reply's md5 and compare the reply's md5 with it (both names). */
object MockDataConfig {
    fun isEnabled(): Boolean = WidgetConfigMgr.optBool("widget_md5_enabled", true)

    fun isMd5Enabled(): Boolean = isEnabled()
}
