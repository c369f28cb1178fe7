package com.alletia.cyriren.utils

import com.alletia.cyriren.utils.net.Const

/** The game's version as reported with widget events. */
object GameVersionProvider {
    fun gameVersion(): String = UserMgr.instance.gamePatchVer.ifEmpty { Const.VERSION }
}
