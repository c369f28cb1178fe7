/*
 * Decides whether a crash test may run: dev users always pass, and otherwise the user's non-empty
 * openid must appear in the comma-separated remote-config whitelist; a refusal is logged as a
 * warning.
 */
package com.alletia.flutter.crash

import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.config.PBConfigMgr

object CrashTestGuard {
    fun allow(): Boolean {
        val userMgr = UserMgr.instance
        if (userMgr.isDev()) return true

        val openid = userMgr.getOpenid()
        if (openid.isNotEmpty()) {
            val whitelist = PBConfigMgr.getInstance().getString("crash_test_whitelist", "")
            if (!whitelist.isBlank()) {
                // Entries are trimmed, so the whitelist "a, b" matches openid "b"; blank entries
                // never match.
                val hit = whitelist.split(',').asSequence().map { it.trim() }
                    .any { it.isNotEmpty() && it == openid }
                if (hit) return true
            }
        }

        TLog.w(
            "CrashTestGuard",
            "crash test blocked: debug=false env=${userMgr.getEnv()} openidEmpty=${openid.isEmpty()}"
        )
        return false
    }
}
