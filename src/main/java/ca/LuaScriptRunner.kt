package ca

typealias LuaScriptRunner = lua.LuaScriptRunner
