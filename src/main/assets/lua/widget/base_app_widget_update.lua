-- Hook of BaseAppWidget.onUpdate (on with enable_base_app_widget_lua). The shipped module patches nothing:
-- false hands the update to the native code. A downloaded package (LuaScriptDownloader) may replace it.
local M = {}

function M.onUpdate(widget, context, appWidgetManager, appWidgetIds, intent, lastUpdateTimes)
    return false
end

return M
