package com.alletia.cyriren.appwidget.dialog

import android.app.Activity
import android.content.Context

/** The loading dialog around a pin request; widgets-features writes the screen (detection off until then). */
abstract class WidgetInstallingActivity : Activity() {
    companion object {
        fun isFailureDetectionEnabled(): Boolean = false

        fun launchLoadingDialog(context: Context, dartType: Int) {}
    }
}
