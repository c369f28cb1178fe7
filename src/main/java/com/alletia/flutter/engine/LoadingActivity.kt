/*
 * Shows an asset-loading screen that drives AssetsLoader.assembleAssets and hands the outcome to
 * EngineLoader.notifyResult. onCreate binds the views and starts loading; progress callbacks
 * update a percentage text, and success reports code 0 with the AssetsInfo and then closes. On an
 * error, the progress views are swapped for an error panel and the code and message are stored.
 * From there, retry hides the panel and loads again, and cancel reports the stored error. The
 * close button cancels the loader without reporting a result, and the back key is swallowed.
 * Lifecycle callbacks are forwarded to ReportUtil.
 */
package com.alletia.flutter.engine

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.alletia.flutter.im.AnimIds
import com.alletia.flutter.im.LayoutIds
import com.alletia.flutter.im.ThemeHelper
import com.alletia.flutter.im.ViewIds
import com.alletia.cyriren.utils.report.ReportUtil

class LoadingActivity : Activity() {
    private lateinit var progressText: TextView
    private lateinit var tips:TextView
    private lateinit var loadingBar: ProgressBar
    private lateinit var errorImage: ImageView
    private lateinit var cancelButton:TextView
    private lateinit var retryButton:TextView
    private lateinit var errorTips: TextView
    /**
     * These hold the last error that was shown, so that cancel can report it; a retry leaves them
     * unchanged until another error is shown.
     */
    private var errorCode = -1000
    private var errorMessage = ""

    /**
     * A single listener serves all three buttons and dispatches on the clicked view's id.
     */
    private val clickListener = View.OnClickListener { v ->
        when(v.id) {
            ViewIds.retryButton -> {
                setErrorVisible(false)
                startLoading()
            }
            ViewIds.cancelButton -> {
                EngineLoader.notifyResult(errorCode,errorMessage, null)
                finish()
            }
            ViewIds.closeButton -> {
                // Unlike cancel, this path calls notifyResult with nothing.
                AssetsLoader.getInstance().cancel()
                finish()
            }
        }
    }

    private fun startLoading() {
        AssetsLoader.getInstance().assembleAssets(applicationContext, object: AssetsCallback {
            override fun onSuccess(info: AssetsInfo) {
                EngineLoader.notifyResult(0,null, info)
                finish()
            }

            override fun onProgress(loaded: Int, total: Int) {
                // This skips the update when the total is unknown or zero, which avoids dividing
                // by zero. For example, loaded 3 of total 4 gives 0.75.
                if(total > 0) {
                    updateProgress(loaded * 1.0f / total)
                }
            }

            override fun onError(errorCode: Int, msg: String) {
                showError(errorCode, msg)
            }

        }, false)
    }

    private fun showError(errorCode: Int, msg: String) {
        // code -1007 is not shown as an error
        if(errorCode == -1007) return
        // The error panel replaces the progress views, and the stale percentage is cleared so it
        // does not reappear on retry.
        setErrorVisible(true)
        // Code -1008 gets the storage message; every other code that reaches this line gets the
        // network message.
        errorTips.text = "Download failed($errorCode), ${if(errorCode == -1008) 
            "No enough storage" else "Please check the network and try again"}"
        progressText.text = ""
        this.errorCode = errorCode
        errorMessage = msg
    }

    private fun setErrorVisible(visible:Boolean) {
        // The two groups always take opposite visibilities, so the error panel and the progress
        // views are never shown together.
        val errVisibility = if(visible) View.VISIBLE else View.GONE
        val normalVisibility = if(visible) View.GONE else View.VISIBLE
        errorImage.visibility = errVisibility
        cancelButton.visibility = errVisibility
        retryButton.visibility = errVisibility
        errorTips.visibility = errVisibility
        progressText.visibility = normalVisibility
        tips.visibility = normalVisibility
        loadingBar.visibility = normalVisibility
    }

    fun updateProgress(progress:Float) {
        // For example, 0.75 becomes "75.00%". The format uses the default locale, so the decimal
        // separator may differ.
        progressText.text = String.format("%.2f",(progress * 100))+ "%"
    }

    override fun finish() {
        super.finish()
        // Overriding finish makes every exit path play the exit animation.
        overridePendingTransition(0,AnimIds.exitAnim)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate and the layout inflation so that it
        // takes effect.
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.loadingAssets)
        overridePendingTransition(AnimIds.enterAnim, 0)
        progressText = findViewById(ViewIds.progressText)!!
        tips = findViewById(ViewIds.tips)!!
        loadingBar = findViewById(ViewIds.loadingBar)!!
        errorImage = findViewById(ViewIds.errorImage)!!
        cancelButton = findViewById(ViewIds.cancelButton)!!
        retryButton = findViewById(ViewIds.retryButton)!!
        errorTips = findViewById(ViewIds.errorTips)!!
        retryButton.setOnClickListener(clickListener)
        cancelButton.setOnClickListener(clickListener)
        findViewById<View>(ViewIds.closeButton)!!.setOnClickListener(clickListener)

        ReportUtil.reportEvent("ei", hashMapOf("name" to "loading_assets_activity"))
        // Loading starts only after all views are bound, because the callbacks write to them.
        startLoading()
    }

    override fun onDestroy() {
        super.onDestroy()
        ReportUtil.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the screen cannot be dismissed while
            // loading.
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        ReportUtil.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        ReportUtil.onRestart()
    }

    override fun onResume() {
        super.onResume()
        ReportUtil.onResume()
    }

    override fun onStart() {
        super.onStart()
        ReportUtil.onStart()
    }

    override fun onStop() {
        super.onStop()
        ReportUtil.onStop()
    }
}
