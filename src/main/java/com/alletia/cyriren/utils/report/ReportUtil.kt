/*
 * Sends app events to two analytics channels: QAPM through QAPMReport, and TDataMaster directly
 * once init has loaded and started that library. reportEvent turns the caller's parameters into
 * strings and lays shared user and device fields from fillBaseParams over them. It then applies
 * per-channel ignore lists and sample rates read from PBConfigMgr, so each channel can be dropped
 * on its own. Parsed sample rates are cached per channel and parsed again only when the raw config
 * string changes. The lifecycle methods forward to TDataMaster only after init has run.
 */
package com.alletia.cyriren.utils.report

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.SystemInfo
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.tdatamaster.tdm.TDataMaster
import loader.LibraryLoader
import java.lang.ref.WeakReference
import org.json.JSONObject

object ReportUtil {

    const val EI = "ei"
    const val PI = "pi"
    const val CUSTOM_PERF = "customPerf"

    /** 事件类型映射到 qapm scene */
    private fun sceneOf(type: String?): Int = when (type) {
        EI -> 22
        PI -> 23
        else -> 21
    }

    const val srcId: Int = 15073

    /**
     * Set by init and checked by reportEvent and the lifecycle methods before they touch
     * TDataMaster.
     */
    var inited: Boolean = false

    private var contextRef: WeakReference<Context>? = null

    /**
     * Built on the first report and then reused; fillBaseParams refreshes its user and time fields
     * on every call.
     */
    private var baseParams: HashMap<String, String>? = null

    // ===== qapm 事件屏蔽 / 采样（独立配置 key，不影响 tdm） =====
    private var packageName = ""

    /**
     * The last raw qapm_sample_rate string seen and its parsed form, compared on each lookup so
     * parsing is not repeated.
     */
    private var qapmSampleRate: String = ""
    private var qapmSamples: Map<String, Int> = emptyMap()

    private fun shouldSkipQapm(param: Map<String, Any?>): Boolean {
        // 1) 黑名单：params["name"] 命中 qapm_ignore_event 则不上报 qapm
        if (isIgnoredEvent(param, PBConfigMgr.instance.optString("qapm_ignore_event", "").split(","))) {
            return true
        }
        // 2) 采样：按 qapm_sample_rate 对 params["name"] 做采样，未命中则不上报 qapm
        return isSampledOut(param, getQapmSamples(), "qapm")
    }

    @Synchronized
    private fun getQapmSamples(): Map<String, Int> {
        val raw = PBConfigMgr.instance.optString("qapm_sample_rate", "")
        if (raw != qapmSampleRate) {
            qapmSampleRate = raw
            qapmSamples = parseSampleRates(raw)
        }
        return qapmSamples
    }

    // ===== TDM 事件屏蔽 / 采样（独立配置 key，不影响 qapm） =====
    private var tdmSampleRate: String = ""
    private var tdmSamples: Map<String, Int> = emptyMap()

    private fun shouldSkipTdm(param: Map<String, Any?>): Boolean {
        // 1) 黑名单：params["name"] 命中 tdm_ignore_event 则不上报 tdm
        if (isIgnoredEvent(param, PBConfigMgr.instance.optString("tdm_ignore_event", "").split(","))) {
            return true
        }
        // 2) 采样：按 tdm_sample_rate 对 params["name"] 做采样，未命中则不上报 tdm
        return isSampledOut(param, getTdmSamples(), "tdm")
    }

    @Synchronized
    private fun getTdmSamples(): Map<String, Int> {
        val raw = PBConfigMgr.instance.optString("tdm_sample_rate", "")
        if (raw != tdmSampleRate) {
            tdmSampleRate = raw
            tdmSamples = parseSampleRates(raw)
        }
        return tdmSamples
    }

    /** 黑名单判定：params["name"] 命中黑名单集合 */
    private fun isIgnoredEvent(param: Map<String, Any?>, ignoreList: List<String>): Boolean {
        // fixedParam holds only strings, so the cast holds for reportEvent's input; a missing name
        // gives null, which is never in the split list.
        return param["name"] as String? in ignoreList
    }

    /**
     * 采样判定：以 params["name"] 为事件名，先精确匹配，找不到再用通配 "*"。
     * sampleRate < 100 才按概率采样，>= 100 表示 100% 上报，<= 0 表示不上报；未配置规则默认全量上报。
     */
    private fun isSampledOut(param: Map<String, Any?>, samples: Map<String, Int>, tag: String): Boolean {
        // Returning false keeps the event, so no rules, no name, or no rule for that name and no
        // "*" fallback all keep it.
        if (samples.isEmpty()) return false
        val name = param["name"] as String? ?: return false
        val ratio = samples[name] ?: samples["*"] ?: return false
        if (ratio >= 100) return false
        if (ratio <= 0) return true
        // The draw is an integer from 0 to 99, and the event is kept when the draw is below ratio;
        // with ratio 30, draws 0 to 29 keep it, about 30% of events.
        return ((Math.random() * 100).toInt() >= ratio)
    }

    /** 解析采样配置 {"eventName": ratio, "*": ratio}，非法返回空 Map，无法识别的值按 100 处理 */
    private fun parseSampleRates(raw: String): Map<String, Int> {
        if (raw.isEmpty()) return emptyMap()
        return runCatching {
            val obj = JSONObject(raw)
            val result = HashMap<String, Int>(obj.length())
            for (key in obj.keys()) {
                val value = obj.opt(key)
                // For example {"login":50,"*":"10","x":"abc"} parses to login 50, * 10 and x 100.
                val ratio = when (value) {
                    is Number -> value.toInt()
                    is String -> value.toIntOrNull() ?: 100
                    else -> 100
                }
                result[key] = ratio
            }
            result
        }.getOrElse { e ->
            TLog.e("TDMReportUtil", "parseSampleRate err raw=$raw, $e")
            emptyMap()
        }
    }

    private fun fillBaseParams() {
        if (baseParams == null) {
            // These three fields are filled only once; pkg_id takes packageName as it stands at
            // that first call.
            baseParams = hashMapOf<String, String>().also { it ->
                it["sdk_version"] = UserMgr.instance.appVersion
                it["pkg_id"] = packageName
                it["channel"] = Build.MODEL ?: ""
            }
        }
        baseParams!!.apply {
            this["role_id"] = UserMgr.instance.uid
            this["openid"] = UserMgr.instance.openid
            this["env"] = UserMgr.instance.env.toString()
            this["region"] = UserMgr.instance.region
            this["lang"] = UserMgr.instance.lang
            // time and the other fields in this block are rewritten on every call, so each report
            // carries the current user and timestamp.
            this["time"] = System.currentTimeMillis().toString()
            this["long_str"] = Gson().toJson(mapOf(
                "customOS" to SystemInfo.customOs,
                "os" to SystemInfo.os
            ))
        }
    }

    fun init(context: Context, debug: Boolean) {
        TLog.i("TDMReportUtil", "init tdm, inited:$inited")
        if (inited) {
            return
        }

        // Only a weak reference is held, so this object does not keep the Context alive.
        contextRef = WeakReference(context)
        try {
            LibraryLoader.loadLibrary(context, "TDataMaster")
            TDataMaster.getInstance().initialize(context)
            TDataMaster.getInstance().setLogLevel(if (debug) 0 else 2)
            TDataMaster.getInstance().enableDeviceInfo(true)
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }

        // inited is set after the try whether or not loading threw, so the body of init runs at
        // most once.
        inited = true
        packageName = context.packageName
    }

    /**
     * Each lifecycle method forwards to the TDataMaster call of the same name only after init, and
     * logs and swallows any error.
     */
    fun onDestroy() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onDestroy return")
                return
            }
            TDataMaster.getInstance().onDestroy()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun onPause() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onPause return")
                return
            }
            TDataMaster.getInstance().onPause()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun onRestart() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onRestart return")
                return
            }
            TDataMaster.getInstance().onRestart()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun onResume() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onResume return")
                return
            }
            TDataMaster.getInstance().onResume()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun onStart() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onStart return")
                return
            }
            TDataMaster.getInstance().onStart()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun onStop() {
        try {
            if (!inited) {
                TLog.i("TDMReportUtil", "not init, onStop return")
                return
            }
            TDataMaster.getInstance().onStop()
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "ex:$e")
        }
    }

    fun reportEvent(
        eventId: String?,
        param: Map<out String?, Any?>?,
        isFront: Boolean = true,
        callback: QAPMReport.ReportCallback? = null,
    ) {
        if (!inited) {
            TLog.i("TDMReportUtil", "not init, reportEvent return")
            return
        }
        try {
            fillBaseParams()
            val fixedParam = hashMapOf<String, String>()
            // Callers hand in maps of any values; each is sent as text, and a null value as "".
            param?.forEach { (k, v) -> if (k != null) fixedParam[k] = v?.toString() ?: "" }
            // Caller keys go in first and baseParams are added after them, so a caller value under
            // a base key such as openid or time is replaced.
            fixedParam.putAll(baseParams!!)

            // 屏蔽 / 采样独立控制 qapm 与 tdm，两路互不影响
            if (!shouldSkipQapm(fixedParam)) {
                // The callback is passed only on the QAPM path; when QAPM is skipped, it is never
                // called.
                QAPMReport.report(sceneOf(eventId), fixedParam, hashMapOf(), callback)
            }
            if (!shouldSkipTdm(fixedParam)) {
                fixedParam["openid"]
                TDataMaster.getInstance().reportEvent(srcId, eventId, fixedParam)
            }
            TLog.i("TDMReportUtil", "$eventId, param: $fixedParam")
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "reportEvent err", e)
        }
    }

    /**
     * Sends straight to TDataMaster without the init check, the base parameters or the ignore and
     * sample rules.
     */
    fun tdmReportEventImpl(eventId: String?, params: Map<String, String>?) {
        try {
            TDataMaster.getInstance().reportEvent(srcId, eventId, params)
            TLog.i("TDMReportUtil", "$eventId, param: $params")
        } catch (e: Throwable) {
            TLog.e("TDMReportUtil", "reportEvent err", e)
        }
    }

    fun toReportExceptionStr(e: Throwable): String {
        val stack = e.stackTraceToString()
        // Keeps the first 256 characters of the stack trace, because 0..255 is an inclusive range.
        return if (stack.length > 256) stack.substring(0..255) else stack
    }
}
