/*
 * Serves a fixed read-only map from env code to host prefix, and an unknown code gets null from
 * it.
 */
package com.alletia.cyriren.utils

/** The host prefix of each env (0 dev, 1 test, 2 release) before "api.service.example". */
object HostMapping {
    private val hostMap = mapOf("0" to "dev-", "1" to "test-", "2" to "")

    @JvmStatic
    fun getHostMap(): Map<String, String> = hostMap
}
