/*
 * Loads Lua modules through LuaScriptManager and calls their functions, holding the lock of
 * LuaScriptManager.globals at every step. Loads are timed and reported to LoadMetrics. Each call
 * form turns a missing function or a thrown error into null.
 */
package lua

import android.content.Context
import android.os.SystemClock
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.dynamic.LuaScriptManager
import metrics.LoadMetrics
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs

/**
 * Runs the optional Lua widget patches. A script is a module (`lua/<path>`, the downloaded package's copy when it is
 * newer than the assets, see [LuaScriptManager]) that returns a table of its functions. Calls are pcall-like: null when
 * the script or the function is missing, the call fails or the caller refuses the result. The one Lua state is shared
 * by the main and binder threads, so every use of it holds its lock.
 */
object LuaScriptRunner {
    private const val TAG = "LuaScriptRunner"

    /**
     * Whether the module was cached is read before loading, so the report can tell a cache hit
     * from a fresh load.
     */
    fun loadScript(context: Context, path: String): LuaValue? = synchronized(LuaScriptManager.globals) {
        val cached = LuaScriptManager.isModuleCached(path)
        val startMs = SystemClock.elapsedRealtime()
        val module = try {
            LuaScriptManager.loadModule(context, path)
        } catch (e: Throwable) {
            TLog.e(TAG, "load $path", e)
            null
        }
        // The load is reported on success and failure alike; loaded is false when the module is
        // null.
        LoadMetrics.reportLoad(
            LuaScriptManager.resolveAssetPathForMetrics(path), LuaScriptManager.currentLoadSource(), cached,
            module != null, SystemClock.elapsedRealtime() - startMs
        )
        module
    }

    fun callFunction(
        scriptContent: LuaValue,
        functionName: String,
        logTag: String,
        args: Varargs,
        scriptName: String,
        resultMapper: (Varargs) -> Boolean
    ): Varargs? = synchronized(LuaScriptManager.globals) {
        try {
            val fn = scriptContent.get(functionName)
            // A name that maps to nil or to a non-function value is logged and gives null, without
            // calling anything.
            if (!fn.isfunction()) {
                TLog.w(TAG, "$logTag: $scriptName has no $functionName")
                null
            } else {
                // The caller's check decides the result. With { it.narg() > 0 }, a function that
                // returns nothing yields null.
                fn.invoke(args).takeIf { resultMapper(it) }
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "$logTag $scriptName $functionName", e)
            null
        }
    }

    /** The same call under the battle widget's names. */
    fun callLuaFunction(
        script: LuaValue,
        functionName: String,
        logKey: String,
        args: Varargs,
        scriptAssetPath: String,
        validator: (Varargs) -> Boolean
    ): Varargs? = callFunction(script, functionName, logKey, args, scriptAssetPath, validator)

    /** The list rows' form: the function is looked up once per bind session of [cache]; failures go to [onError]. */
    fun callFunction(
        cache: BindCache,
        script: LuaValue,
        functionName: String,
        args: Varargs,
        onError: (Throwable, String, Varargs?) -> Unit
    ): Varargs? = synchronized(LuaScriptManager.globals) {
        val fn = try {
            cache.function(script, functionName)
        } catch (e: Throwable) {
            onError(e, "lookup ${cache.name}.$functionName", null)
            // The synchronized block is inline, so this return leaves callFunction at once and
            // releases the lock; onError has already been told of the failed lookup.
            return null
        }
        // A missing function gives null quietly; onError hears only of thrown errors.
        if (!fn.isfunction()) return null
        try {
            // calls is bumped only after invoke returns, so failed calls are left out of stop()'s
            // count.
            fn.invoke(args).also { cache.calls++ }
        } catch (e: Throwable) {
            onError(e, "call ${cache.name}.$functionName", args)
            null
        }
    }
}
