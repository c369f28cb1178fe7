/*
 * Keeps a server-supplied string key/value config and answers typed lookups from it. fetchConfig
 * serves the in-memory network reply or the disk copy when it can, and otherwise posts the request
 * to "/config/clientkv". A successful non-empty reply is written to MMKV as JSON together with its
 * md5, and it replaces both in-memory replies. getConfigValue and the opt* readers fall back to
 * that disk copy when memory holds nothing. isSwitchOn feeds one config value into BitSetSwitch.
 */
package com.alletia.cyriren.utils.config

import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReply
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.cyriren.utils.iswitch.BitSetSwitch
import com.alletia.cyriren.utils.iswitch.SwitchBit
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.net.INetCallback
import com.alletia.cyriren.utils.report.ReportUtil

class PBConfigMgr private constructor() {
    /**
     * The holder is initialised by the JVM on first access, so exactly one PBConfigMgr is created
     * without explicit locking.
     */
    private object SingletonHolder {
        val instance = PBConfigMgr()
    }
    /**
     * Holds the reply used for lookups, whether it was loaded from disk or received from the
     * network.
     */
    private var cacheReply: ClientKVReply? = null
    /**
     * Set only from a network reply, so a non-empty map here lets fetchConfig answer without a
     * request.
     */
    private var netReply: ClientKVReply? = null

    /**
     * Returns null for a missing value or unparsable JSON and leaves cacheReply untouched; callers
     * decide whether to store the result.
     */
    private fun readCache(): ClientKVReply? {
        val cacheValue = MMKVUtil.decodeString(getStorageKey(), "")
        if (cacheValue.isNullOrEmpty()) {
            return null
        }
        return try {
            Gson().fromJson(cacheValue, ClientKVReply::class.java)
        } catch (e: Throwable) {
            TLog.e(TAG, "readCache fromJson e:$e")
            null
        }
    }

    fun getConfigValue(key: String): String? {
        // Only a non-empty cached map skips the disk read, so an empty or null map causes a
        // re-read on every lookup, while a key missing from a non-empty map returns null at once.
        if (cacheReply?.kv != null && (cacheReply?.kv?.isNotEmpty() == true)) {
            return cacheReply?.kv?.get(key)
        }
        cacheReply = readCache()
        return cacheReply?.kv?.get(key)
    }

    /**
     * The lookup order is netReply, then the disk copy (only if useDiskCache), then the network;
     * forceNet skips the first two. The callback gets 0 with data, or -1 with the disk copy on
     * failure.
     */
    fun fetchConfig(
        req: ClientKVReq,
        callback: ConfigCallback?,
        forceNet: Boolean,
        useDiskCache: Boolean
    ) {
        if (!forceNet) {
            if (!netReply?.kv.isNullOrEmpty()) {
                callback?.invoke(0, netReply!!.kv!!)
                return
            }
            if (useDiskCache) {
                cacheReply = cacheReply ?: readCache()
                if (!cacheReply?.kv.isNullOrEmpty()) {
                    callback?.invoke(0, cacheReply!!.kv!!)
                    return
                }
            }
        }
        // Read before the request so the md5 last stored can be compared with the one the server
        // returns.
        val reqMd5 = MMKVUtil.decodeString("pb_config_md5", "")
        CoreNet.getInstance()
            .postApiDefault("/config/clientkv", req, object : INetCallback<ClientKVReply?> {

                override fun onResp(code: Int, msg: String, respData: ClientKVReply?) {
                    val size = respData?.kv?.size
                    TLog.d(PBConfigMgr.TAG, "get pb config:$code msg:$msg key:${getStorageKey()} data=$size")

                    // With no callback the reply is dropped entirely, so nothing is persisted and
                    // neither field changes.
                    if (callback == null) return
                    // A failed call returns the disk copy, or an empty map if there is none, with
                    // code -1, and leaves both fields as they were.
                    if (code != 0 || respData == null) {
                        TLog.e(PBConfigMgr.TAG, "resp failed and use cache data")
                        val cache = readCache()
                        callback.invoke(-1, cache?.kv ?: emptyMap())
                        return
                    }
                    // Reports only an empty, non-null kv whose md5 differs from the stored one; a
                    // null kv fails the isEmpty check and is not reported.
                    if (reqMd5 != respData.md5 && respData.kv?.isEmpty() == true) {
                        try {
                            val params = HashMap<String, String?>().apply {
                                put("req_md5", reqMd5)
                                put("resp_md5", respData.md5)
                                put("is_native", "1")
                            }
                            val event = HashMap<String, Any?>().apply {
                                put("name", "pb_config_err_empty")
                                put("openid", UserMgr.getInstance().openid)
                                put("desc", params.toString())
                            }
                            ReportUtil.reportEvent("ei", event)
                        } catch (e: Throwable) {
                            TLog.e(PBConfigMgr.TAG, "reportEvent error e=$e")
                        }
                    }

                    // Only a non-empty map is persisted, so an empty reply never overwrites the
                    // disk copy or the stored md5.
                    if (respData.kv?.isNotEmpty() == true) {
                        try {
                            val cacheValue = Gson().toJson(respData)
                            MMKVUtil.encodeString(getStorageKey(), cacheValue)
                            MMKVUtil.encodeString("pb_config_md5", respData.md5)
                            ProtoQuicReporter.onConfigUpdated("proto_quic", respData.kv!!)
                        } catch (e: Throwable) {
                            TLog.e(PBConfigMgr.TAG, "get pb config encode e:$e")
                        }
                    } else {
                        // Empty response: keep the previously cached values
                        readCache()?.let { respData.kv = it.kv }
                    }
                    // Both fields take the reply even when its kv came from disk, so later lookups
                    // and non-forced fetches see the same map.
                    netReply = respData
                    cacheReply = respData
                    // Reports an empty map if the reply and the disk copy both have a null kv.
                    callback.invoke(0, respData.kv ?: emptyMap())
                }
            })
    }

    /**
     * Appends the network environment name, so each environment keeps a separate disk copy, for
     * example "pb_config_key_" plus "test".
     */
    fun getStorageKey(): String {
        return KEY + CoreNet.getInstance().envName
    }

    /**
     * The value is passed on every call, but updateSwitches ignores an unchanged or empty string,
     * so a missing key leaves the current switches in place.
     */
    fun isSwitchOn(switch: SwitchBit): Boolean {
        val switchValue = optString("native_universal_cnf", "")
        BitSetSwitch.UniversalBitSwitch.updateSwitches(switchValue)
        return BitSetSwitch.UniversalBitSwitch.isEnabled(switch)
    }

    /**
     * Only the exact strings "1" and "true" give true; any other stored value gives false rather
     * than def.
     */
    fun optBool(key: String, def: Boolean): Boolean {
        try {
            val value = getConfigValue(key)
            return if (value != null) {
                if (value == "1" || value == "true") {
                    true
                } else {
                    false
                }
            } else def
        } catch (e: Throwable) {
            TLog.e(TAG, "optBool key:$key e:$e ")
            return def
        }
    }

    fun optDouble(key: String, def: Double): Double {
        try {
            val value = getConfigValue(key)
            // A value that does not parse as a double, such as "abc", throws and is caught,
            // returning def.
            return value?.toDouble() ?: def
        } catch (e: Throwable) {
            TLog.e(TAG, "optInt e:$e")
            return def
        }
    }

    fun optInt(key: String, def: Int): Int {
        try {
            val value = getConfigValue(key)
            // An unparsable or out-of-range value, such as "1.5" or "abc", throws and returns def.
            return value?.toInt() ?: def
        } catch (e: Throwable) {
            TLog.e(TAG, "optInt e:$e")
            return def
        }
    }

    fun optLong(key: String, def: Long): Long {
        try {
            val value = getConfigValue(key)
            // Parse failures fall back to def in the same way as optInt.
            return value?.toLong() ?: def
        } catch (e: Throwable) {
            TLog.e(TAG, "optLong e:$e")
            return def
        }
    }

    fun optString(key: String, def: String): String {
        try {
            val value = getConfigValue(key)
            return value ?: def
        } catch (e: Throwable) {
            TLog.e(TAG, "optString e:$e")
            return def
        }
    }

    /**
     * The three wrappers below simply delegate and add no behaviour of their own.
     */
    fun optBooleanConfig(key: String, def: Boolean): Boolean = optBool(key, def)

    fun optStringConfig(key: String, def: String): String = optString(key, def)

    fun getString(key: String, def: String): String = optString(key, def)

    companion object {
        private const val TAG = "PBConfigMgr"
        private const val KEY = "pb_config_key_"


        fun getInstance(): PBConfigMgr {
            return SingletonHolder.instance
        }

        // Renaming the getter avoids a JVM signature clash with the getInstance() function above;
        // all three accessors return the same object.
        @get:JvmName("instanceRef")
        val instance: PBConfigMgr
            get() = SingletonHolder.instance

        fun instance(): PBConfigMgr = instance
    }

}
