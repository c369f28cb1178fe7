/*
 * Extends Result, so one reply object carries both the error block and the patch fields; zipPath
 * starts null and stays out of toString.
 */
package com.alletia.flutter.engine

import com.alletia.cyriren.utils.net.Result

/** The conch patch, as the "config/client_version_update" reply describes it. */
class PatchInfo : Result() {
    var fileUrl: String = ""
    var md5: String = ""
    var fileSize: Long = 0
    var shouldRollbackFlag: Boolean = false
    var zipPath: String? = null

    override fun toString(): String =
        "PatchInfo(fileUrl=$fileUrl, md5=$md5, fileSize=$fileSize, shouldRollbackFlag=$shouldRollbackFlag)"
}
