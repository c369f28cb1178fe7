/*
 * Runs a widget data refresh on a WorkManager thread, using the name, source, timestamp, page
 * indices and widget id passed in the work input. The refresh runs synchronously, so the work ends
 * only after it returns. A duration report is sent only when a config flag allows it, and any
 * exception turns into a failed result.
 */
package com.alletia.cyriren.appwidget

import android.content.Context
import android.os.Build
import android.os.Bundle

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.util.WidgetReqHelper
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.ReportUtil

/**
 * 请求数据WorkManager
 */
class ReqDataWork(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "ReqDataWork"
    }

    override fun doWork(): Result {
        try {
            // 数据
            val inputData = inputData
            val name = inputData.getString("name")
            val from = inputData.getString("from") ?: ""
            // A missing ts defaults to 0, which makes the logged and reported delay equal the
            // current epoch milliseconds.
            val ts = inputData.getLong("ts", 0L)
            val pageIndex = inputData.getInt("page_index", 0)
            val commonPageIndex = inputData.getString("common_page_index") ?: ""
            val widgetId = inputData.getInt("widgetId", 0)
            TLog.i(
                TAG,
                "doWork from:$from name:$name delta:${System.currentTimeMillis() - ts} $widgetId pageIndex:$pageIndex"
            )


            // The page indices and widget id are forwarded in a Bundle; an absent
            // common_page_index arrives as an empty string.
            WidgetReqHelper.refreshDataSync(applicationContext, from, Bundle().apply {
                putInt("page_index", pageIndex) //多图widget页面index
                putString("common_page_index", commonPageIndex) //多图widget页面当前的启动方式
                putInt("widgetId", widgetId)
            })
            // Duration is measured from the enqueue timestamp to now, so it covers queueing delay
            // plus the refresh itself.
            if (PBConfigMgr.getInstance().optBool("report_worker_delay", false)) {
                ReportUtil.reportEvent(
                    "customPerf", hashMapOf(
                        "name" to "appwidget_worker_req",
                        "third_code" to Build.MODEL,
                        "duration" to (System.currentTimeMillis() - ts).toString()
                    )
                )
            }
            TLog.i(TAG, "doWork done")
            return Result.success()
        } catch (e: Throwable) {
            e.printStackTrace()

            TLog.e(TAG, "", e)
            return Result.failure()
        }
    }
}
