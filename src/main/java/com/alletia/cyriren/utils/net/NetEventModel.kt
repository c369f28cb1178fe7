/*
 * Carries one request's network timings, protocol, TLS details, WebView version and device context
 * for metrics. doPost creates one per attempt and attaches it as the request tag. sendMetrics
 * fills in protocol and fetchDuration and serializes the model with Gson into the report.
 */
package com.alletia.cyriren.utils.net

import androidx.annotation.Keep
import com.google.gson.annotations.Expose

@Keep
class NetEventModel {
    /** 总耗时 = fetchDuration + dnsDuration + conDuration + sslDuration + requestDuration + responseDuration  **/
    var fetchDuration: Long = 0L
    var dnsDuration: Long = 0L
    var conDuration: Long = 0L
    var sslDuration: Long = 0L
    var requestDuration: Long = 0L
    var responseDuration: Long = 0L
    var serveDuration: Long = 0L

    @Expose(serialize = false, deserialize = false)
    var start = System.currentTimeMillis()

    var protocol: String = ""

    var tlsVer: String = ""
    var cipherSuite: String = ""

    var wv_ver = ""

    var deviceContext: MutableMap<String, Any> = mutableMapOf()

    /**
     * Leaves out wv_ver and deviceContext.
     */
    override fun toString(): String {
        return "NetEventModel(proto=$protocol fetchDuration=$fetchDuration, dnsDuration=$dnsDuration, " +
                "conDuration=$conDuration, sslDuration=$sslDuration, requestDuration=$requestDuration, " +
                "responseDuration=$responseDuration, serveDuration=$serveDuration, " +
                "tlsVer='$tlsVer', cipherSuite='$cipherSuite')"
    }
}
