/*
 * Extends Result, so the server's reply fills the package fields directly; DownloadCallback later
 * sets localZipPath, and the local paths stay null until set. toString leaves out extObj and
 * localZipPath.
 */
package com.alletia.flutter.engine

import com.alletia.cyriren.utils.net.Result

/**
 * The split Flutter package, as the "config/get_client_framework" reply describes it (fileUrl, md5, fileSize, ext as
 * JSON text), plus where it was downloaded and unzipped on this device.
 */
class AssetsInfo : Result() {
    var fileUrl: String? = null
    var md5: String? = null
    var fileSize: Int = 0
    var ext: String? = null
    var extObj: Ext? = null
    var localZipPath: String? = null
    var localAssetsPath: String? = null

    override fun toString(): String =
        "AssetsInfo(fileUrl=$fileUrl, md5=$md5, fileSize=$fileSize, ext=$ext, localAssetsPath=$localAssetsPath)"
}
