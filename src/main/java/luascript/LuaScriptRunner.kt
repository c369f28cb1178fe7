/*
 * Makes lua.LuaScriptRunner reachable as luascript.LuaScriptRunner; both names refer to the same
 * object.
 */
package luascript

typealias LuaScriptRunner = lua.LuaScriptRunner
