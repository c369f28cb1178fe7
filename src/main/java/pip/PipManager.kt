/*
 * Keeps one process-wide manager of a floating overlay view. closeWindow takes the view off the
 * WindowManager, and getInstance creates the manager once, lazily and under a lock.
 */
package pip

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.WindowManager

/** The club's small floating window (picture in picture). */
class PipManager private constructor(private val context: Context) {
    private var window: View? = null

    /**
     * Does nothing when no view is held. Clearing the field makes a repeated call a no-op.
     */
    fun closeWindow() {
        val view = window ?: return
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(view)
        window = null
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: PipManager? = null

        /**
         * Stores the application context, never the caller's activity, so the static instance
         * keeps no activity alive. Later calls ignore their context argument.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PipManager =
            instance ?: PipManager(context.applicationContext).also { instance = it }
    }
}
