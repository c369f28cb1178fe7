// PENDING [lua-push]: stands in for com/alletia/cyriren/appwidget/dynamic/LuaScriptManager.kt (another area's file,
// still out of the build) with the member the club calls. Delete this file when that file comes into the build.
package com.alletia.cyriren.appwidget.dynamic

import android.content.Context
import com.alletia.common.log.TLog

object LuaScriptManager {
    fun init(context: Context) {
        TLog.w("LuaScriptManager", "widget Lua scripts are not in the build")
    }
}
