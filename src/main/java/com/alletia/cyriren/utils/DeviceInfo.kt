package com.alletia.cyriren.utils

import com.alletia.cyriren.utils.net.Const

/** The app's version name, sent with PK widget requests. */
object DeviceInfo {
    fun installVersionName(): String = Const.VERSION
}
