-- Hook of UserActionReceiver.onReceive (on with enable_user_action_lua). The shipped module patches nothing:
-- false hands the broadcast to the native code. A downloaded package (LuaScriptDownloader) may replace it.
local M = {}

function M.onReceive(context, intent)
    return false
end

return M
