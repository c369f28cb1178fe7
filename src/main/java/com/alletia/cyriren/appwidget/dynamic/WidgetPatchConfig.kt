/*
 * Switches read from the server widget config on each call, all false unless stored as "1" or
 * "true". binaryMode picks .luac over .lua, and LAU_PATH is the script folder that both searchers
 * use.
 */
package com.alletia.cyriren.appwidget.dynamic

import com.alletia.cyriren.appwidget.base.WidgetConfigMgr

/** Which Lua patches are on (widget config, default off). */
object WidgetPatchConfig {
    fun enableBaseAppWidgetLua() = WidgetConfigMgr.optBool("enable_base_app_widget_lua", false)
    fun enableLargeFriendLua() = WidgetConfigMgr.optBool("enable_large_friend_lua", false)
    fun enableUserActionLua() = WidgetConfigMgr.optBool("enable_user_action_lua", false)
    fun enableBattleLua() = WidgetConfigMgr.optBool("enable_battle_lua", false)
    fun enableBaseListLua() = WidgetConfigMgr.optBool("enable_base_list_lua", false)
    fun enableBattleListLua() = WidgetConfigMgr.optBool("enable_battle_list_lua", false)
    fun binaryMode() = WidgetConfigMgr.optBool("lua_binary_mode", false)
    const val LAU_PATH = "lua"
    fun enableLuaScriptUpdate() = WidgetConfigMgr.optBool("enable_lua_script_update", false)
}
