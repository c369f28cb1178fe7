package lua

import org.luaj.vm2.Globals
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.JsePlatform

/**
 * One bind session's Lua state (a list factory's rows between onCreate/onDataSetChanged and onDestroy):
 * the script's chunk runs once per session, its functions are then looked up in the same globals.
 */
class BindCache(val name: String) {
    private var globals: Globals? = null
    private var loaded: LuaValue? = null

    @Synchronized
    fun start() {
        globals = JsePlatform.standardGlobals()
        loaded = null
    }

    @Synchronized
    fun stop() {
        globals = null
        loaded = null
    }

    /** The globals in which [script] has run; a stopped cache runs it in fresh globals each time. */
    @Synchronized
    internal fun globalsFor(script: LuaValue): Globals {
        val g = globals ?: JsePlatform.standardGlobals()
        if (loaded !== script || globals == null) {
            script.initupvalue1(g)
            script.call()
            if (globals != null) loaded = script
        }
        return g
    }
}
