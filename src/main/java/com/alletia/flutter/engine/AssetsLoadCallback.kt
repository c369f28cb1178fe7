/*
 * AssetsLoadCallback reports progress and either success or failure; AssetsCallback only renames
 * the failure, so its implementers write onError, and onFailure reaches it.
 */
package com.alletia.flutter.engine

/** What AssetsLoader tells the callers of assembleAssets. */
interface AssetsLoadCallback {
    fun onSuccess(info: AssetsInfo)

    fun onFailure(errorCode: Int, msg: String)

    fun onProgress(loaded: Int, total: Int)
}

/** AssetsLoadCallback under the names LoadingActivity uses: a failure arrives as onError. */
interface AssetsCallback : AssetsLoadCallback {
    fun onError(errorCode: Int, msg: String)

    override fun onFailure(errorCode: Int, msg: String) = onError(errorCode, msg)
}
