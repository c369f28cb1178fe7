/*
 * A RemoteViewsService whose factory turns the JSON list in the "battle_list_data" extra into
 * battle_item rows. The factory parses in onCreate and again on each onDataSetChanged, always from
 * the intent it was created with. getViewAt binds one record's map, rank, performance and rating.
 */
package com.alletia.cyriren.appwidget.battle

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.appwidget.util.ColorUtil

/** The battle record list's rows: the records BattleWidgetHelper puts in "battle_list_data". */
class BattleListWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = RecordFactory(applicationContext, intent)

    class RecordFactory(private val context: Context, private val intent: Intent) : RemoteViewsFactory {
        // Stays empty until a parse succeeds; getCount reads its size, so a failed parse shows an
        // empty list.
        private var records: List<Battle.BRWidgetRecord> = emptyList()

        override fun onCreate() = onDataSetChanged()

        override fun onDataSetChanged() {
            records = try {
                // The TypeToken carries the generic List<BRWidgetRecord> type that Gson needs at
                // run time.
                val type = object : TypeToken<List<Battle.BRWidgetRecord>>() {}.type
                // A missing extra makes Gson return null, which becomes an empty list.
                Gson().fromJson<List<Battle.BRWidgetRecord>>(intent.getStringExtra("battle_list_data"), type) ?: emptyList()
            } catch (t: Throwable) {
                // Any parse error is logged and leaves the list empty instead of throwing.
                TLog.e(BattleWidgetHelper.TAG, "battle_list_data", t)
                emptyList()
            }
        }

        override fun getViewAt(position: Int): RemoteViews {
            val record = records[position]
            val rv = RemoteViews(context.packageName, LayoutIds.battle_item)
            rv.setTextViewText(IdRes.recordMap, record.map)
            rv.setTextViewText(IdRes.recordRank, record.teamRank)
            rv.setTextViewText(IdRes.recordPerform, record.matchPerform?.text ?: "")
            // A missing or unparseable color leaves the layout's text color.
            ColorUtil.parseColor(record.matchPerform?.color)?.let { rv.setTextColor(IdRes.recordPerform, it) }
            val change = record.ratingChange
            // Shows the current rating with a signed change: 1500 and -12 give "1500 (-12)", 1500
            // and 8 give "1500 (+8)", and a change of 0 shows "+0". With no change object the text
            // is "".
            rv.setTextViewText(IdRes.recordRating, if (change == null) "" else
                "${change.curRating} (${if (change.changeRating >= 0) "+" else ""}${change.changeRating})")
            // The list's click template opens the records page; each row only marks its position.
            rv.setOnClickFillInIntent(IdRes.recordItemRoot, Intent().putExtra("item_pos", position))
            return rv
        }

        override fun getCount() = records.size
        // Null makes the host use its default loading view.
        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount() = 1
        override fun getItemId(position: Int) = position.toLong()
        override fun hasStableIds() = true
        override fun onDestroy() {}
    }
}
