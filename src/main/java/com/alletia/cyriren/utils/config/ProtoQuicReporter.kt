/*
 * Compares the served value of key with the one kept under "last_config_<key>"; only on a change
 * is it stored and a config_updated event reported. A missing key counts as empty.
 */
package com.alletia.cyriren.utils.config

import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.report.ReportUtil

/** Reports when a served switch (the QUIC protocol switch) takes a new value. */
object ProtoQuicReporter {
    @JvmStatic
    fun onConfigUpdated(key: String, kv: Map<String, String>) {
        val value = kv[key] ?: ""
        val storeKey = "last_config_$key"
        if (value == MMKVUtil.decodeString(storeKey, "")) return
        MMKVUtil.encodeString(storeKey, value)
        ReportUtil.reportEvent(ReportUtil.EI, mapOf("name" to "config_updated", "id" to key, "extra" to value))
    }
}
