/*
 * Receives the com.alletia.cyriren.push.test broadcast, turns its extras into a string map and,
 * once allowInject passes, either cancels a local notification, reports a push token, or forwards
 * the map as a widget_push event. Both forwarding paths build JSON of the form {action, data} and
 * call an event(Context, String) method on CyrirenSDK through reflection. The op extra chooses the
 * path and is removed before parsing, so it never reaches the message payload. Every failure is
 * logged and swallowed.
 */
package com.alletia.cyriren.appwidget.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alletia.common.log.TLog
import com.alletia.flutter.CyrirenSDK
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.config.PBConfigMgr
import org.json.JSONObject

/**
 * 仅供联调的测试入口:允许通过 ADB 广播注入测试推送数据。
 *
 * 安全校验(按优先级短路):
 *   1. UserMgr.instance.isDev == true
 *   2. UserMgr.instance.openid 命中 PBConfigMgr 的 "push_test_whitelist" 配置
 *   3. 以上任一即放行
 *
 * 用法:
 *   adb shell am broadcast -a com.alletia.cyriren.push.test --es key value ...
 *
 *   取消推送:额外携带 --es op cancel
 *
 *   上报 PUSH TOKEN:
 *   adb shell am broadcast -a com.alletia.cyriren.push.test --es op report_token --es token <token>
 */
class PushTestReceiver : BroadcastReceiver() {

    /**
     * 单一判定入口(静态,可被外部复用):
     *   1. UserMgr.instance.isDev == true → 放行
     *   2. UserMgr.instance.openid 非空 && 命中 PB 配置 "push_test_whitelist"(逗号分隔多 openid) → 放行
     *   以上皆否 → 拒绝
     */
    companion object {
        /**
         * Dev users pass at once; otherwise the openid must exactly match a trimmed entry, e.g.
         * whitelist " a1, b2 ," gives {a1, b2}, so openid b2 passes and an empty openid never
         * does.
         */
        fun allowInject(): Boolean {
            val userMgr = UserMgr.instance
            if (userMgr.isDev) return true
            val openid = userMgr.openid
            if (openid.isNotEmpty()) {
                val whitelist = PBConfigMgr.instance.optString(
                    "push_test_whitelist",
                    ""
                )
                if (whitelist.isNotBlank()) {
                    val whitelistSet = whitelist.split(',').asSequence()
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .toSet()
                    if (openid in whitelistSet) return true
                }
            }
            return false
        }
    }

    /**
     * 通过反射调用 [com.alletia.flutter.CyrirenSDK] 的 event 方法,
     * 把 PUSH TOKEN 以 `report_push_token` 事件分发出去。
     */
    private fun dispatchReportToken(
        context: Context,
        token: String
    ) {
        try {
            // Wrapped as {"action":"report_push_token","data":{"token":...}}.
            val jsonData = org.json.JSONObject().apply {
                put("token", token)
            }
            val root = org.json.JSONObject().apply {
                put("action", "report_push_token")
                put("data", jsonData)
            }
            val cyrirenSdkClazz = CyrirenSDK.javaClass
            // invoke passes null as the receiver, which reflection accepts only for a static
            // method; any lookup or invocation failure is caught and logged, not rethrown.
            cyrirenSdkClazz
                .getMethod("event", android.content.Context::class.java, String::class.java)
                .invoke(null, context, root.toString())
            // Only the token length is logged, not the token.
            TLog.i("PushTestReceiver", "report_token dispatched, tokenLen=${token.length}")
        } catch (t: Throwable) {
            TLog.e("PushTestReceiver", "dispatchReportToken failed", t)
        }
    }

    /**
     * 通过反射调用 [com.alletia.flutter.CyrirenSDK] 的 event 方法,
     * 把 data 整包以 `widget_push` 事件分发出去。
     */
    private fun dispatchToCyrirenSdk(context: Context,
                                   data: Map<String, String>) {
        try {
            val jsonData = org.json.JSONObject().apply {
                // Each entry becomes a string field of data, e.g. extras type=1 give
                // {"action":"widget_push","data":{"type":"1"}}.
                for ((k, v) in data) put(k, v)
            }
            val root = org.json.JSONObject().apply {
                put("action", "widget_push")
                put("data", jsonData)
            }
            val cyrirenSdkClazz = CyrirenSDK.javaClass
            cyrirenSdkClazz
                .getMethod("event", android.content.Context::class.java, String::class.java)
                .invoke(null, context, root.toString())
        } catch (t: Throwable) {
            TLog.e("PushTestReceiver", "dispatchToCyrirenSdk failed", t)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent, or any other action, is ignored without logging.
        if (context == null || intent == null) return
        if ("com.alletia.cyriren.push.test" != intent.action) return

        // 运行期校验是否允许注入
        if (!allowInject()) {
            // The log line includes the user's env and openid.
            TLog.w(
                "PushTestReceiver",
                "ignored: guard blocked, debug=false env=${UserMgr.instance.env} openid=${UserMgr.instance.openid}"
            )
            return
        }
        try {
            // 收集 extras 成 Map
            val dataMap = HashMap<String, String>()
            intent.extras?.let { bundle ->
                for (key in bundle.keySet()) {
                    // Values of any type are flattened with toString, and null values are left
                    // out.
                    bundle.get(key)?.let { dataMap[key] = it.toString() }
                }
            }
            // op 字段为控制指令,不属于消息载荷,需要在解析 LocalPushMessage 之前剥离
            val op: String? = dataMap.remove("op")
            TLog.i("PushTestReceiver", "inject test push: op=$op data=$dataMap")

            // 撤销通知
            if ("cancel" == op) {
                // For cancel, the remaining extras must still parse into a LocalPushMessage,
                // because its msgId and notificationId drive LocalNotifier.cancel.
                val msg = LocalPushMessage.parse(dataMap)
                if (msg == null) {
                    TLog.w("PushTestReceiver", "cancel: parse null")
                } else {
                    LocalNotifier.cancel(context, msg)
                }
                return
            }

            // 上报 PUSH TOKEN
            if ("report_token" == op) {
                // A missing token reads as empty and is ignored like a blank one.
                val token = dataMap["token"].orEmpty()
                if (token.isBlank()) {
                    TLog.w("PushTestReceiver", "report_token: token blank, ignore")
                    return
                }
                dispatchReportToken(context, token)
                return
            }

            // Any other op, or none, forwards the whole map to the SDK; this path does not call
            // LocalNotifier.
            dispatchToCyrirenSdk(context, dataMap)
        } catch (t: Throwable) {
            TLog.e("PushTestReceiver", "onReceive error", t)
        }
    }

}
