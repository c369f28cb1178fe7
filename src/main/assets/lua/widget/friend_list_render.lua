-- Hook of the friend list rows, BaseListRemoteViewsFactory (on with enable_base_list_lua). The shipped module
-- patches nothing: nil hands the row to the native code. A downloaded package (LuaScriptDownloader) may replace it
-- with one that returns a RemoteViews.
local M = {}

function M.renderItem(context, friend, position, isSmall, listSize, avatarSize, imagesPreloaded)
    return nil
end

return M
