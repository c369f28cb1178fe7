package com.alletia.cyriren.utils.report

/** Reports an event through ReportUtil (its fields, base params, and both sinks). */
object ReportHelper {
    @JvmStatic
    fun report(eventId: String, params: Map<String, String>) = ReportUtil.reportEvent(eventId, params)
}
