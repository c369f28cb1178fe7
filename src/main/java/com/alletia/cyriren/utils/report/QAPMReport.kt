/*
 * Sends event reports to the server: report takes a scene number, business parameters and a
 * caller-owned common map, renames "from" in the business map, adds user and device fields to the
 * common map, and passes the request to sendReport. sendReport posts it through CoreNet and turns
 * the reply code into the callback result. Errors in report are logged and swallowed, so callers
 * never see an exception.
 */
package com.alletia.cyriren.utils.report

import android.os.Build
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback

object QAPMReport {

    private val eventMap: MutableMap<String, Any?> = mutableMapOf()

    /**
     * Receives the outcome of one report; ok is true only when the server reply code is 0.
     */
    interface ReportCallback {
        fun onResult(ok: Boolean, msg: String)
    }

    private fun sendReport(req: APMReq, callback: ReportCallback?) {
        CoreNet.instance.postApi("/qapm/report/send", req, object : INetCallback<APMReply?> {
            override fun onReply(code: Int, msg: String, data: APMReply?) {
                TLog.d("QAPMReport", "code: $code msg: $msg")
                try {
                    // An exception thrown by the callback is printed here rather than escaping
                    // into the network layer.
                    callback?.onResult(code == 0, msg)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        })
    }

    fun buildCommonParams(): HashMap<String, String> {
        val reqCommon = HashMap<String, String>()
        reqCommon["region"] = UserMgr.instance.region
        reqCommon["lang"] = UserMgr.instance.lang
        reqCommon["sdk_version"] = UserMgr.instance.appVersion
        reqCommon["openid"] = UserMgr.instance.openid
        reqCommon["device"] = Build.MODEL ?: ""
        reqCommon["manu"] = Build.BRAND ?: ""
        reqCommon["os"] = Build.VERSION.SDK_INT.toString()
        return reqCommon
    }

    fun report(
        eventType: Int,
        bizParam: Map<String, Any?>,
        common: HashMap<String, Any?>,
        callback: ReportCallback?
    ) {
        try {
            val req = APMReq()
            req.scene = eventType
            // "from" is moved to "s_from" when "s_from" is not set yet
            req.param = if (bizParam["s_from"] == null && bizParam["from"] != null) {
                (bizParam as? HashMap<String, Any?> ?: HashMap(bizParam)).apply {
                    this["s_from"] = bizParam["from"]
                    remove("from")
                }
            } else {
                bizParam
            }
            // The built values overwrite same-named keys in common, and the caller's map is
            // changed.
            common.putAll(buildCommonParams())
            req.common = common
            sendReport(req, callback)
            if (UserMgr.instance.env == 0) {
                TLog.d("QAPMReport", "eventName: ${req.param["name"]}")
            }
        } catch (e: Throwable) {
            TLog.e("QAPMReport", "report error", e)
        }
    }
}
