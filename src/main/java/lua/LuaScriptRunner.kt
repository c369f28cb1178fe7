package lua

import android.content.Context
import com.alletia.common.log.TLog
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.jse.JsePlatform

/** Runs the optional Lua widget patches (assets/lua/<path>); null when a script is missing or fails. */
object LuaScriptRunner {
    private const val TAG = "LuaScriptRunner"

    fun loadScript(context: Context, path: String): LuaValue? = try {
        val text = context.assets.open("lua/$path").bufferedReader().use { it.readText() }
        JsePlatform.standardGlobals().load(text, path)
    } catch (e: Throwable) {
        null
    }

    fun callFunction(
        scriptContent: LuaValue,
        functionName: String,
        logTag: String,
        args: Varargs,
        scriptName: String,
        resultMapper: (Varargs) -> Boolean
    ): Varargs? = try {
        val globals = JsePlatform.standardGlobals()
        scriptContent.initupvalue1(globals)
        scriptContent.call()
        val fn = globals.get(functionName)
        if (!fn.isfunction()) null else fn.invoke(args).takeIf { resultMapper(it) }
    } catch (e: Throwable) {
        TLog.e(TAG, "$logTag $scriptName $functionName", e)
        null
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

    /** The list rows' form: the function is looked up in [cache]'s globals; [onError] gets the failure and its phase. */
    fun callFunction(
        cache: BindCache,
        script: LuaValue,
        functionName: String,
        args: Varargs,
        onError: (Throwable, String, Varargs?) -> Unit
    ): Varargs? {
        val fn = try {
            cache.globalsFor(script).get(functionName)
        } catch (e: Throwable) {
            onError(e, "load ${cache.name}", null)
            return null
        }
        if (!fn.isfunction()) return null
        return try {
            fn.invoke(args)
        } catch (e: Throwable) {
            onError(e, "call $functionName", args)
            null
        }
    }
}
