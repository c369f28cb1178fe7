/*
 * Schedules background refreshes of the app widgets and stores the time of the last successful
 * data request. startRegisterJob is the entry point. If the config allows it, it first enqueues a
 * periodic WorkManager job running ReqDataWork. It then usually cancels any earlier alarm and sets
 * a single elapsed-realtime alarm that broadcasts to UserActionReceiver. sendOneTimeRequest
 * enqueues one immediate fetch, and cancelAllWork removes both the tagged work and the alarm. The
 * timestamp helpers share one key scheme in MMKV.
 */
package com.alletia.cyriren.appwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.utils.MMKVUtil
import crash.CrashLogger
import java.util.concurrent.TimeUnit

/**
 * 定时任务(alarm or work request) 设定,定时发请求刷新 widget
 */
object WidgetAlarmMgr {

    const val TAG = "WidgetAlarmMgr"

    ////////////// alarm ///////////////

    /**
     * 取消 alarm 任务
     */
    private fun cancelAlarm(context: Context) {
        // Cancellation works by matching, not by a stored handle: createPendingIntent rebuilds the
        // same receiver, action and request code that setAlarm used, so AlarmManager finds that
        // alarm. Errors are logged and reported, never thrown to the caller.
        try {
            val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            mgr.cancel(createPendingIntent(context))
            TLog.i(TAG, "cancel alarm")
        } catch (t: Throwable) {
            TLog.e(TAG, "", t)
            CrashLogger.report("CancelAlarm", t)
        }
    }

    /**
     * 构建 alarm 触发时发给 UserActionReceiver 的 intent
     */
    private fun buildAlarmIntent(context: Context): Intent {
        // Intent matching ignores extras, so the component and action are what tie this alarm to
        // its cancel call; changing either would leave an old alarm impossible to cancel.
        return Intent(context, UserActionReceiver::class.java).apply {
            putExtra("from", "alarm")
            action = "com.alletia.cyriren.alarm_refresh_data"
        }
    }

    private fun createPendingIntent(context: Context): PendingIntent {
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with request code 3001 and
        // refreshes its extras. FLAG_IMMUTABLE stops the receiving side from changing the intent.
        return PendingIntent.getBroadcast(
            context,
            3001,
            buildAlarmIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )!!
    }

    private fun getSucReqTimeKey(
        widgetType: WidgetCommonType.WidgetInternalType,
        widgetId: Int
    ): String {
        // Pk widgets keep one timestamp per instance, for example id 7 gives "last_suc_req_utc_7".
        // Every other type keys on the type's string form, so all its instances share one
        // timestamp and widgetId is ignored.
        return if (widgetType == WidgetCommonType.WidgetInternalType.TYPE_PK) {
            "last_suc_req_utc_${widgetId}"
        } else {
            "last_suc_req_utc_${widgetType}"
        }
    }

    private fun setAlarm(context: Context) {
        try {
            // Without an added widget no alarm is set, so refreshes stop until startRegisterJob
            // runs again after a widget is added.
            if (!AppWidgetHelper.hasAddedWidget(context)) {
                TLog.e(TAG, "widget not installed, setAlarm should not be called!")
                return
            }
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pendingIntent = createPendingIntent(context)
            val duration: Long = AlarmIntervalProvider.getInterval()
            // The trigger uses the same clock as ELAPSED_REALTIME_WAKEUP, which keeps counting in
            // deep sleep and ignores wall-clock changes. For example, a 30-minute interval gives
            // now plus 1,800,000 ms.
            val nextTrigger = SystemClock.elapsedRealtime() + duration
            TLog.i(
                TAG,
                "set alarm with configInterval:configInterval final interval:$duration, trigger at $nextTrigger"
            )
            // From API 23, setAndAllowWhileIdle can fire during Doze. Both calls are one-shot, so
            // each setAlarm call yields at most one broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    nextTrigger,
                    pendingIntent
                )
            } else {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTrigger, pendingIntent)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
            CrashLogger.report("SetAlarm", t)
        }
    }

    ////////////// request ///////////////

    /**
     * 设定定时拉取数据的任务
     */
    private fun setWorkRequest(context: Context) {
        try {
            if (!AppWidgetHelper.hasAddedWidget(context)) {
                TLog.e(TAG, "widget not installed, setWorkRequest should not be called!")
                return
            }
            val data = Data.Builder()
                .putString("name", "periodic")
                .putString("from", "periodic")
                .putLong("ts", System.currentTimeMillis()).build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            //最小 15分钟
            val latencyInterval = 15 * 60 * 1000L
            //flex 区间 5 分钟
            val backOffDelay = 5 * 60 * 1000L
            // WorkManager requires a period of at least 15 minutes. The 5-minute flex lets each
            // run happen anywhere in the last 5 minutes of its 15-minute window.
            val builder = PeriodicWorkRequest.Builder(
                ReqDataWork::class.java,
                latencyInterval,
                TimeUnit.MILLISECONDS,
                backOffDelay,
                TimeUnit.MILLISECONDS
            ).setInputData(data)
                .addTag("req_data_worker_tag")
                .setConstraints(constraints)
            // Retries back off exponentially from 10 s: 10, 20, 40 s and so on.
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            val workRequest = builder.build() as PeriodicWorkRequest
            // A unique name with REPLACE means repeated registration cancels the old schedule
            // instead of stacking periodic jobs.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    "game_info_work", ExistingPeriodicWorkPolicy.REPLACE, workRequest
                )
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }

    fun cancelAllWork(context: Context) {
        // The two cancellations sit in separate try blocks, so a WorkManager failure still lets
        // the alarm be cancelled.
        try {
            WorkManager.getInstance(context.applicationContext).cancelAllWorkByTag("req_data_worker_tag")
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
        try {
            cancelAlarm(context)
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }

    fun getLastSucReqTime(
        widgetType: WidgetCommonType.WidgetInternalType,
        widgetId: Int
    ): Long {
        val timeKey = this.getSucReqTimeKey(widgetType, widgetId)
        // Returns 0 when no time was ever saved for this key or after removeSucReqTime.
        return MMKVUtil.decodeLong(timeKey, 0L)
    }

    fun removeSucReqTime(
        widgetType: WidgetCommonType.WidgetInternalType,
        widgetId: Int
    ) {
        val timeKey = this.getSucReqTimeKey(widgetType, widgetId)
        MMKVUtil.remove(timeKey)
    }

    fun saveLastSucReqTime(
        widgetType: WidgetCommonType.WidgetInternalType,
        widgetId: Int,
        ts: Long
    ) {
        val timeKey = this.getSucReqTimeKey(widgetType, widgetId)
        MMKVUtil.encodeLong(timeKey, ts)
    }

    fun sendOneTimeRequest(
        context: Context
        , from: String
        , widgetId: Int
        , pageIndex: Int
    ) {
        try {
            val data: Data = Data.Builder()
                .putString("name", "one_time")
                .putLong("ts", System.currentTimeMillis())
                .putString("from", from)
                .putInt("widgetId", widgetId)
                .putInt("page_index", pageIndex)
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest: OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(ReqDataWork::class.java)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .build()
            // REPLACE under the single name "one_time_req" cancels any pending one-time fetch.
            // Only the latest widgetId and pageIndex are requested, even when they belong to
            // another widget.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "one_time_req", ExistingWorkPolicy.REPLACE, workRequest
            )
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }

    fun startRegisterJob(context: Context) {
        if (!AppWidgetHelper.hasAddedWidget(context)) {
            TLog.e(TAG, "widget not installed, startRegisterJob should not be called!")
            return
        }
        // Periodic work is off by default ("double_alarm" false). Cancel-before-set is on by
        // default. The alarm is set on every call that passes the widget check.
        if (WidgetConfigMgr.optBool("double_alarm", false)) {
            setWorkRequest(context)
        }
        if (WidgetConfigMgr.optBool("cancel_alarm_before_reg", true)) {
            cancelAlarm(context)
        }
        setAlarm(context)
    }

}
