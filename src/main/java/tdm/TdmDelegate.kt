/*
 * Passes Dart method-channel calls to the TDataMaster singleton. Construction initializes the SDK,
 * and reportEvent checks and converts a call's arguments before reporting. setLogDebug switches
 * both this class's logging and the SDK's log level.
 */
package tdm

import android.content.Context
import com.alletia.common.log.TLog
import com.tdatamaster.tdm.TDataMaster
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Hands the Dart side's TDM calls to the TDataMaster SDK: reportEvent{srcId, eventName, params}. */
class TdmDelegate(context: Context, private var isPrintLog: Boolean) {
    init {
        // Runs once per instance, so the SDK is initialized before any report can be made.
        TDataMaster.getInstance().initialize(context)
    }

    fun reportEvent(call: MethodCall, result: MethodChannel.Result) {
        val eventName = call.argument<String>("eventName")
        // A null or empty name is refused with error code ARG, and nothing is reported.
        if (eventName.isNullOrEmpty()) {
            result.error("ARG", "eventName missing", null)
            return
        }
        // Values become strings: {"lvl": 3, "x": null} becomes {"lvl": "3", "x": ""}. A call with
        // no params map passes null.
        val params = call.argument<Map<String, Any?>>("params")?.mapValues { it.value?.toString() ?: "" }
        // A call without srcId reports under SRC_ID.
        TDataMaster.getInstance().reportEvent(call.argument<Int>("srcId") ?: SRC_ID, eventName, params)
        if (isPrintLog) TLog.i(TAG, "reportEvent $eventName, param: $params")
        result.success(true)
    }

    fun setLogDebug(debug: Boolean) {
        // reportEvent also reads this flag and logs each event only while it is true.
        isPrintLog = debug
        TDataMaster.getInstance().setLogLevel(if (debug) 0 else 3)
    }

    private companion object {
        const val TAG = "TdmDelegate"
        const val SRC_ID = 15073
    }
}
