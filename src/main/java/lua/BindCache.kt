/*
 * Memoizes a Lua module's function lookups for one bind session. function() serves repeated names
 * from the map, and start() and stop() reset it. The calls counter, bumped by LuaScriptRunner,
 * feeds stop()'s log line.
 */
package lua

import android.os.SystemClock
import com.alletia.common.log.TLog
import org.luaj.vm2.LuaValue

/**
 * One bind session of a list factory (between start and stop): the Lua functions its rows call are looked up once,
 * again when the script module changes (a hot reload), and the session's calls are counted and logged at stop.
 */
class BindCache(val name: String) {
    private val functions = HashMap<String, LuaValue>()
    private var script: LuaValue? = null
    private var startMs = 0L
    internal var calls = 0

    @Synchronized
    fun start() {
        functions.clear()
        startMs = SystemClock.elapsedRealtime()
        calls = 0
    }

    @Synchronized
    fun stop() {
        // Logs only after a start(). Because stop() resets startMs to 0, a second stop() in a row
        // is silent.
        if (startMs > 0) TLog.d("BindCache", "$name: $calls calls in ${SystemClock.elapsedRealtime() - startMs}ms")
        functions.clear()
        script = null
        startMs = 0
    }

    @Synchronized
    internal fun function(module: LuaValue, functionName: String): LuaValue {
        // The check is identity, not equality, so any new module object, as a reload yields,
        // empties the map first.
        if (module !== script) {
            functions.clear()
            script = module
        }
        // Whatever get returns is stored, including nil for a missing name, so that name is not
        // looked up again this session.
        return functions.getOrPut(functionName) { module.get(functionName) }
    }
}
