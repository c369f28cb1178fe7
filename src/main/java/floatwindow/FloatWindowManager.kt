/*
 * Single shared holder; init keeps only the application context, so an activity passed in is not
 * retained, and context stays null until init runs.
 */
package floatwindow

import android.content.Context

/** Holder of the float window's application context (set when the feed plugin attaches). */
class FloatWindowManager private constructor() {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    companion object {
        private val instance = FloatWindowManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
