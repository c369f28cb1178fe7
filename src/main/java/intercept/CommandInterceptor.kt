/*
 * Implementations get start to set up and intercept once per command intent.
 */
package intercept

import android.content.Intent

/** Takes the service commands it handles itself (intercept returns true); the service dispatches the rest. */
interface CommandInterceptor {
    fun start()

    fun intercept(intent: Intent): Boolean
}
