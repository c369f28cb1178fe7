/*
 * All fields start at 0, which for the flags means off, until set.
 */
package com.alletia.flutter.engine

/** The server's flags for the split package (AssetsInfo.ext); 1 means on. */
class Ext {
    var separateSo: Int = 0
    var separateAssets: Int = 0
    var dartVmLeakSwitch: Int = 0
    var preDownloadSubPackage: Int = 0
    var stopDownloadWhenGameStart: Int = 0
    var stopDownloadWhenUserClose: Int = 0
    var preDownloadMaxCount: Int = 0
    var retryDownloadMaxCount: Int = 0
}
