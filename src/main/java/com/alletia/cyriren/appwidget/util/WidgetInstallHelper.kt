/*
 * Ties an install request from the app to the widgets it produces. A public WidgetType maps to the
 * internal types that share its install time and version, and install stamps them before asking
 * AppWidgetHelper to pin. Later reads (getInstallInfo, hasInstallRequest and the version getters)
 * go back to the same keys. clearInstallInfo drops the time and version per internal type, but the
 * scene key stays.
 */
package com.alletia.cyriren.appwidget.util

import android.appwidget.AppWidgetProvider
import android.content.Context
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetType
import com.alletia.cyriren.utils.GameVersionProvider
import com.alletia.cyriren.utils.MMKVUtil

/**
 * Install requests from the app: the time and game version of the request are kept under
 * "<TYPE>_install_time" / "<TYPE>_install_version" (read by AppWidgetHelper and BaseAppWidget)
 * until the widget is removed.
 */
object WidgetInstallHelper {
    /**
     * scene is whatever MMKV holds for the type's scene key, which is "app" after install from
     * here.
     */
    class InstallInfo(val reqInstallTs: Long, val scene: Any?)

    private fun internalTypes(t: WidgetType): List<WidgetInternalType> = when (t) {
        /**
         * The friend type fans out to both sizes, so both get the same stamp.
         */
        WidgetType.TYPE_FRIEND -> listOf(WidgetInternalType.TYPE_FRIEND_4x2, WidgetInternalType.TYPE_FRIEND_2x2)
        /**
         * The homestead placeholder shares the PK widget's keys.
         */
        WidgetType.TYPE_PK, WidgetType.PK_HOMESTEAD_PLACEHOLDER -> listOf(WidgetInternalType.TYPE_PK)
        WidgetType.TYPE_BATTLE_RECORD -> listOf(WidgetInternalType.TYPE_BATTLE_RECORD)
        WidgetType.TYPE_COMMERCIAL -> listOf(WidgetInternalType.TYPE_COMMERCIAL)
    }

    /** True when the launcher took the pin request (a refused request resets isPinningAppWidget). */
    fun install(context: Context, cls: Class<out AppWidgetProvider>, type: Int): Boolean {
        // type is a WidgetType ordinal; an index outside entries throws IndexOutOfBoundsException
        // before anything is written.
        val widgetType = WidgetType.entries[type]
        internalTypes(widgetType).forEach {
            // The stamps are written first, so they are in place before the pin request goes out.
            MMKVUtil.encodeLong(AppWidgetHelper.getWidgetInstallTimeKey(it), System.currentTimeMillis())
            MMKVUtil.encodeString(AppWidgetHelper.getWidgetInstallVersionKey(it), GameVersionProvider.gameVersion())
        }
        MMKVUtil.encodeString("${widgetType.name}_install_scene", "app")
        AppWidgetHelper.pinAppWidget(context, cls, type)
        return AppWidgetHelper.isPinningAppWidget
    }

    fun hasInstallRequest(t: WidgetInternalType): Boolean = AppWidgetHelper.getWidgetInstallTime(t) > 0L

    fun getInstallInfo(t: WidgetType): InstallInfo? {
        // The newest stamp across the internal types wins; for example, 4x2 at 100 and 2x2 at 0
        // gives 100. When no stamp is above 0, the result is null.
        val ts = internalTypes(t).maxOf { AppWidgetHelper.getWidgetInstallTime(it) }
        return if (ts > 0L) InstallInfo(ts, MMKVUtil.decodeString("${t.name}_install_scene", "")) else null
    }

    fun installVersion(t: WidgetInternalType): String = MMKVUtil.decodeString(AppWidgetHelper.getWidgetInstallVersionKey(t), "")

    fun getWidgetInstallVersion(t: WidgetInternalType): String = installVersion(t)

    fun getInstallVersion(t: WidgetInternalType): String = installVersion(t)

    fun clearInstallInfo(t: WidgetInternalType) {
        MMKVUtil.remove(AppWidgetHelper.getWidgetInstallTimeKey(t))
        MMKVUtil.remove(AppWidgetHelper.getWidgetInstallVersionKey(t))
    }
}
