/*
 * Checks the large widget's accompany card with smart mode on. A request through
 * ACCompanyWidgetReqService makes the card pane visible with the served text, and clicking its
 * close button hides the pane and shows the friend layout again. The switch is saved before the
 * widget is placed and refreshed, and the @After turns it off again.
 */
package com.alletia.cyriren.appwidget.combine

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.alletia.cyriren.appwidget.CyrirenAppLargeWidget
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.appwidget.WidgetTestEnv
import com.alletia.cyriren.appwidget.WidgetTestEnv.app
import com.alletia.cyriren.appwidget.WidgetTestEnv.awm
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.smartwidget.ACCompanyWidgetReqService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmartCardTest {
    /**
     * Finds a view in the tree the shadow AppWidgetManager last drew for widget [id]. It is null
     * while nothing is drawn, so await can poll it.
     */
    private fun view(id: Int, viewId: Int): View? = shadowOf(awm).getViewFor(id)?.findViewById(viewId)

    /** The smart-mode switch is kept in MMKV, which outlives the test. */
    @After
    fun smartModeOff() = WidgetConfigMgr.save(mapOf("enable_smart_widget" to "0"))

    @Test
    fun accompanyCardShowsAndClosingItRemovesIt() {
        WidgetTestEnv.start()
        WidgetConfigMgr.save(mapOf("enable_smart_widget" to "1"))
        WidgetTestEnv.onlyProviders(CyrirenAppLargeWidget::class.java)
        val id = WidgetTestEnv.place(CyrirenAppLargeWidget::class.java, LayoutIds.widget_large)
        ACCompanyWidgetReqService().refreshDataAsync(app, id, "test", Bundle())
        // takeIf turns "not visible yet" into null, and await keeps polling until it is not null.
        WidgetTestEnv.await { view(id, IdRes.card_pane)?.takeIf { it.visibility == View.VISIBLE } }
        assertEquals("Ann is waiting for you", (view(id, IdRes.card_content) as TextView).text.toString())

        // The close button is clicked on the drawn view. The hidden pane is drawn later, so
        // another await follows instead of a direct check.
        view(id, IdRes.card_close_btn)!!.performClick()
        WidgetTestEnv.await { view(id, IdRes.card_pane)?.takeIf { it.visibility == View.GONE } }
        // Once the card is gone, the friend layout is what the large widget shows.
        assertEquals(View.VISIBLE, view(id, IdRes.friend_layout)!!.visibility)
    }
}
