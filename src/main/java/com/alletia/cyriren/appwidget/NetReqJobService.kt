/*
 * A JobIntentService that runs each queued refresh on its background worker thread, so
 * refreshDataSync is allowed to block there.
 */
package com.alletia.cyriren.appwidget

import android.content.Intent
import android.os.Bundle
import androidx.core.app.JobIntentService
import com.alletia.cyriren.appwidget.util.WidgetReqHelper

/** The queue of GameDataReqService.doRequestData: refreshes the widgets the intent names. */
class NetReqJobService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        // A missing "from" becomes "" and missing extras an empty Bundle.
        WidgetReqHelper.refreshDataSync(applicationContext, intent.getStringExtra("from") ?: "", intent.extras ?: Bundle())
    }
}
