/*
 * Starts and stops ForegroundService with explicit intents. start() marks its intent with
 * keep_game_alive set to true.
 */
package service

import android.content.Context
import android.content.Intent
import com.alletia.cyriren.foreground_service.ForegroundService

/** Starts and stops the club's foreground service (it keeps the game process alive while the club is open). */
object ForegroundServiceHelper {
    fun start(context: Context) {
        // startForegroundService needs API 26, and the platform then expects the service to call
        // startForeground promptly.
        context.startForegroundService(Intent(context, ForegroundService::class.java).putExtra("keep_game_alive", true))
    }

    fun stop(context: Context) {
        // stopService needs no extra and has no effect when the service is not running.
        context.stopService(Intent(context, ForegroundService::class.java))
    }
}
