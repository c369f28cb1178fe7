/*
 * Tests the large widget in combined mode, where one widget holds a friend tab and a battle tab.
 * The combine switch is turned on in WidgetConfigMgr, and the widget is placed and fed friend
 * data. Tapping the battle button must then show the battle tab with its goal and hide the friend
 * tab. An @After step restores the switch and the current tab, both kept in MMKV.
 */
package com.alletia.cyriren.appwidget.combine

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.alletia.cyriren.appwidget.CyrirenAppLargeWidget
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.WidgetTestEnv
import com.alletia.cyriren.appwidget.WidgetTestEnv.app
import com.alletia.cyriren.appwidget.WidgetTestEnv.awm
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.friend.LargeFriendReqService
import com.alletia.cyriren.utils.MMKVUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CombineWidgetTest {
    private fun view(id: Int, viewId: Int): View? = shadowOf(awm).getViewFor(id)?.findViewById(viewId)
    /**
     * Returns the view only while it is visible and null otherwise, so await keeps polling until
     * it shows.
     */
    private fun shown(id: Int, viewId: Int) = view(id, viewId)?.takeIf { it.visibility == View.VISIBLE }

    /** The combine switch and the current tab are kept in MMKV, which outlives the test. */
    @After
    fun combineOff() {
        // Turning combining off and resetting the current tab to the 4x2 friend type means later
        // tests start with combining off on the friend tab.
        WidgetConfigMgr.save(mapOf("combine_widget" to "0"))
        MMKVUtil.encodeInt(CombineWidgetHelper.CUR_WIDGET, WidgetInternalType.TYPE_FRIEND_4x2.ordinal)
    }

    @Test
    fun combinedLargeWidgetShowsFriendTabThenBattleTabOnTap() {
        val server = WidgetTestEnv.start()
        // Switched on before placing, so the widget's first update already sees combined mode.
        WidgetConfigMgr.save(mapOf("combine_widget" to "1"))
        WidgetTestEnv.onlyProviders(CyrirenAppLargeWidget::class.java)
        val id = WidgetTestEnv.place(CyrirenAppLargeWidget::class.java, LayoutIds.widget_large)
        // Friend data is fetched directly, and the test waits for the friend layout before
        // tapping.
        LargeFriendReqService().refreshDataAsync(app, id, "test", Bundle())
        WidgetTestEnv.await { shown(id, IdRes.friend_layout) }

        // The battle button is awaited first, then tapped.
        WidgetTestEnv.await { shown(id, IdRes.widget_battle_button) }.performClick()
        // Empty goal text is treated as not yet loaded.
        val goal = WidgetTestEnv.await { (shown(id, IdRes.battle_layout) as? android.view.ViewGroup)?.findViewById<TextView>(IdRes.goalText)?.text?.toString()?.ifEmpty { null } }
        assertEquals("Reach Ace", goal)
        // After the tap, the friend layout's visibility is GONE.
        assertEquals(View.GONE, view(id, IdRes.friend_layout)!!.visibility)
        // Over the whole test, exactly one /widget/brinfo request is made.
        assertEquals(1, server.requests().count { it.path == "/widget/brinfo" })
    }
}
