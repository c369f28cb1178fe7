-- Hook of CyrirenAppLargeWidget.getRemoteViews (on with enable_large_friend_lua). The shipped module patches
-- nothing: nil hands the drawing to the native code. A downloaded package (LuaScriptDownloader) may replace it
-- with one that, like the native renderer, applies its RemoteViews (AppWidgetManager.updateAppWidget) and returns them.
local M = {}

function M.getRemoteViews(widget, context, noAuth, appWidgetId, reply, isManual, from, combine, curWidget, strategy)
    return nil
end

return M
