/*
 * Stamps the current time under the given MMKV key when a QAPM report succeeds; a failed report
 * leaves the old stamp untouched.
 */
package com.alletia.cyriren.appwidget.friend

import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.report.QAPMReport

/** Keeps the time of the last report that went through under [timeKey], so it is sent once a day. */
class ReportCallback(private val timeKey: String) : QAPMReport.ReportCallback {
    override fun onResult(ok: Boolean, msg: String) {
        if (ok) MMKVUtil.encodeLong(timeKey, System.currentTimeMillis())
    }
}
