/*
 * Keeps one pending LoadCallback between load and LoadingActivity's answer, which notifyResult
 * hands over once. A second load before that answer replaces the stored callback, so only the
 * latest caller hears back.
 */
package com.alletia.flutter.engine

import android.content.Context
import android.content.Intent
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.iswitch.SwitchBit

/**
 * Gets the engine's assets before the club opens. In the assets mode (the split package: the Flutter assets are
 * downloaded, switch GET_ASSETS_INFO) load answers at once when the package is unzipped, else it opens
 * LoadingActivity, which downloads it and answers through notifyResult.
 */
object EngineLoader {
    private var pending: LoadCallback? = null

    /** Whether the club runs on the downloaded package. */
    val isReady: Boolean
        /**
         * Read from the config switch on every access; the JvmName keeps this getter from clashing
         * with the isReady() function below on the JVM.
         */
        @JvmName("isAssetsMode") get() = PBConfigMgr.getInstance().isSwitchOn(SwitchBit.GET_ASSETS_INFO)

    fun isReady(): Boolean = isReady

    fun load(context: Context, callback: LoadCallback, isForce: Boolean?) {
        val info = AssetsLoader.getInstance().getReadyAssetsInfo()
        // isForce true always goes through LoadingActivity, even with ready assets; null or false
        // take the shortcut.
        if (info != null && isForce != true) {
            callback.onResult(0, null, info)
            return
        }
        TLog.i("EngineLoader", "assets not ready, open LoadingActivity")
        pending = callback
        // NEW_TASK lets a non-activity context, such as the application, start the activity.
        context.startActivity(Intent(context, LoadingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** LoadingActivity's answer for the pending load; a second answer finds none. */
    fun notifyResult(code: Int, msg: String?, info: AssetsInfo?) {
        // Cleared before the call, so a callback that starts another load keeps its new pending
        // callback.
        val callback = pending ?: return
        pending = null
        callback.onResult(code, msg, info)
    }
}
