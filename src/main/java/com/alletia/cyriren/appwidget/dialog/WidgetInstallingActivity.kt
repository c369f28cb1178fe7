/*
 * Neither call does anything here: failure detection always reports false, and launchLoadingDialog
 * returns at once.
 */
package com.alletia.cyriren.appwidget.dialog

import android.content.Context

/** The loading dialog around a pin request: its screen is not in this build, so failure detection stays off. */
class WidgetInstallingActivity {
    companion object {
        fun isFailureDetectionEnabled(): Boolean = false

        fun launchLoadingDialog(context: Context, dartType: Int) {}
    }
}
