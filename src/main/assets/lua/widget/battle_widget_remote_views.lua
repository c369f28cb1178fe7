-- Hook of CyrirenBattleWidget.getRemoteViews (on with enable_battle_lua). The shipped module patches nothing:
-- nil hands the drawing to the native code. A downloaded package (LuaScriptDownloader) may replace it with one
-- that, like the native renderer, applies its RemoteViews (AppWidgetManager.updateAppWidget) and returns them.
local M = {}

function M.getRemoteViews(widget, context, showErrorLayout, widgetId, reply, showLoadingStatus, extra)
    return nil
end

return M
