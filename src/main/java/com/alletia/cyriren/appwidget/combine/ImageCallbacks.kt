package com.alletia.cyriren.appwidget.combine

import android.graphics.Bitmap
import com.alletia.avif.CloudInfinite

// The large widget's background and badge downloads: each image is applied once it arrives.
class BigBackgroundCallback : CloudInfinite.DownloadCallback {
    override fun shouldUpdate(bitmap: Bitmap): Boolean = true
}

class RightImageCallback : CloudInfinite.DownloadCallback {
    override fun shouldUpdate(bitmap: Bitmap): Boolean = true
}

class ActivityImageCallback : CloudInfinite.DownloadCallback {
    override fun shouldUpdate(bitmap: Bitmap): Boolean = true
}

object BattleBackgroundCallback : CloudInfinite.DownloadCallback {
    override fun shouldUpdate(bitmap: Bitmap): Boolean = true
}
