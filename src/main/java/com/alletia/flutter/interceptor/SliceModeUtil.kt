/*
 * Checks a file's MD5 against a saved value and, when they differ and remote config allows, logs
 * the mismatch and reports it as an event. checkMd5Match computes the hash and decides the result,
 * and reportMd5Mismatch packs the details into a map whose string form becomes the event
 * description.
 */
package com.alletia.flutter.interceptor

import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.FileHashUtil
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.ReportUtil
import java.io.File

object SliceModeUtil {

    fun checkMd5Match(srcFile: File, md5: String): Boolean {
        // A missing file gets a marker text instead of a hash so the log shows why it failed, and
        // a null hash becomes empty, which can only match an empty saved md5.
        val fileMd5 = if (srcFile.exists()) {
            FileHashUtil.computeMd5(srcFile) ?: ""
        } else {
            "file_not_exist"
        }
        val isMatchMd5 = srcFile.exists() && fileMd5 == md5
        val isReportCheckFail = PBConfigMgr.getInstance().optBool("report_check_fail", true)

        if (!isMatchMd5 && isReportCheckFail) {
            TLog.e("SMInterceptor",
                "checkMd5Match mismatch srcFile:$srcFile fileMd5:$fileMd5 saved:$md5 isMatchMd5"
            )
            reportMd5Mismatch(srcFile, CheckSence.md5, fileMd5, md5)
        }
        return isMatchMd5
    }

    fun reportMd5Mismatch(
        srcFile: File,
        scene: CheckSence,
        fileMd5: String,
        expectedMd5: String
    ) {
        try {
            HashMap<String, String>().apply {
                put("reason", "${srcFile.path}_${scene.name}_mismatch")
                put("file_md5", fileMd5)
                put("match_md5", expectedMd5)
                // A second config switch, on by default, gates the event itself; the map is built
                // either way.
                if (PBConfigMgr.getInstance().optBool("report_check_launch_fail", true)) {
                    ReportUtil.reportEvent(
                        "ei",
                        hashMapOf(
                            "name" to "check_launch_failed",
                            "desc" to this.toString()
                        )
                    )
                }
            }
        } catch (error: Throwable) {
            error.printStackTrace()
        }
    }

    enum class CheckSence { md5, crc, len, exist }
}
