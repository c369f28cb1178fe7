/*
 * One Robolectric test of the battle widget. It places the widget with the shared setup, asks
 * BattleReqService to fetch directly and waits for the goal text. It then parses the cached reply,
 * rebuilds the widget's RemoteViews from it, and drives the list service's factory to check the
 * rows it produces.
 */
package com.alletia.cyriren.appwidget.battle

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.Gson
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.appwidget.WidgetTestEnv
import com.alletia.cyriren.appwidget.WidgetTestEnv.app
import com.alletia.cyriren.appwidget.WidgetTestEnv.awm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BattleWidgetTest {
    @Test
    fun battleWidgetShowsGoalAndRecordRows() {
        WidgetTestEnv.start()
        // Only the battle provider is left to receive widget broadcasts.
        WidgetTestEnv.onlyProviders(CyrirenBattleWidget::class.java)
        val id = WidgetTestEnv.place(CyrirenBattleWidget::class.java, LayoutIds.battleWidget)
        // The fetch is started directly on the service, with "test" as the source and no extras.
        BattleReqService().refreshDataAsync(app, id, "test", Bundle())
        val goal = WidgetTestEnv.await {
            // Empty text counts as not there yet, so await keeps waiting until the reply is drawn.
            shadowOf(awm).getViewFor(id)?.findViewById<TextView>(IdRes.goalText)?.text?.toString()?.ifEmpty { null }
        }
        assertEquals("Reach Ace", goal)

        // The list service gets the records the widget bound: three in, three rows out.
        val reply = Gson().fromJson(BattleReqService.internalGetRspCache(), Battle.BattleWidgetReply::class.java)
        // Views rebuilt from the parsed reply carry the list's adapter intent, which the factory
        // needs.
        val views = CyrirenBattleWidget().getRemoteViews(app, false, id, reply, false, null)
        val intent = WidgetTestEnv.adapterIntent(views, IdRes.battleList)
        // The service is built with that same intent, then asked for its factory.
        val factory = Robolectric.buildService(BattleListWidgetService::class.java, intent).create().get().onGetViewFactory(intent)
        // onCreate runs first, as the platform runs it, before count is read.
        factory.onCreate()
        assertEquals(3, factory.count)
        // Position 1 is the second row. Applying it into a FrameLayout inflates real views that
        // can be read.
        val row = factory.getViewAt(1).apply(app, FrameLayout(app))
        assertEquals("Miramar", row.requireViewById<TextView>(IdRes.recordMap).text.toString())
        // The rating cell shows the value with its change in parentheses.
        assertEquals("3188 (-5)", row.requireViewById<TextView>(IdRes.recordRating).text.toString())
    }
}
