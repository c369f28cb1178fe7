/*
 * Runs a 20 ms one-shot vibration at the default amplitude. Any failure, such as a missing
 * permission or no vibrator service, is swallowed by runCatching.
 */
package com.alletia.cyriren.appwidget.util

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** A short tick when a widget button is tapped. */
object HapticFeedbackHelper {
    fun performHapticFeedback(context: Context) {
        runCatching {
            (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)
                ?.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
