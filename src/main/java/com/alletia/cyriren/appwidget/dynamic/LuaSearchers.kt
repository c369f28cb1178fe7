/*
 * Lua package.searchers entries. Each maps a module name to a file under
 * WidgetPatchConfig.LAU_PATH and loads it with the given globals as environment, returning the
 * chunk. When nothing is found it returns a "no file" or "no asset" string instead, so require
 * goes on to the next searcher. SdCardSearcher looks in a directory, AssetSearcher in the APK
 * assets.
 */
package com.alletia.cyriren.appwidget.dynamic

import android.content.Context
import java.io.File
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.VarArgFunction

// package.searchers entries: require("a.b") finds a/b.lua (a/b.luac in binary mode) in the
// downloaded scripts or in assets/lua, and returns the compiled chunk.
private fun moduleFile(name: String, binaryMode: Boolean) = name.replace('.', '/') + if (binaryMode) ".luac" else ".lua"

class SdCardSearcher(private val dir: File, private val globals: Globals, private val binaryMode: Boolean) : VarArgFunction() {
    override fun invoke(args: Varargs): Varargs {
        // In binary mode, module "a.b" resolves to <dir>/lua/a/b.luac.
        val f = File(dir, "${WidgetPatchConfig.LAU_PATH}/" + moduleFile(args.checkjstring(1), binaryMode))
        if (!f.isFile) return LuaValue.valueOf("\n\tno file '${f.path}'")
        // Mode "b" accepts only precompiled chunks and "t" only source; the "@" prefix makes Lua
        // report the file name in errors.
        return f.inputStream().use { globals.load(it, "@" + f.name, if (binaryMode) "b" else "t", globals) }
    }
}

class AssetSearcher(private val context: Context, private val globals: Globals, private val binaryMode: Boolean) : VarArgFunction() {
    override fun invoke(args: Varargs): Varargs {
        val path = "${WidgetPatchConfig.LAU_PATH}/" + moduleFile(args.checkjstring(1), binaryMode)
        return try {
            context.assets.open(path).use { globals.load(it, "@$path", if (binaryMode) "b" else "t", globals) }
        } catch (e: java.io.IOException) {
            // Only a missing or unreadable asset is turned into a message; other failures still
            // propagate.
            LuaValue.valueOf("\n\tno asset '$path'")
        }
    }
}
