/*
 * Places a lone CommercialWidget, refreshes it through CommercialReqService and checks that the
 * served title and content reach its views.
 */
package com.alletia.cyriren.appwidget.commercial

import android.os.Bundle
import android.widget.TextView
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.appwidget.WidgetTestEnv
import com.alletia.cyriren.appwidget.WidgetTestEnv.app
import com.alletia.cyriren.appwidget.WidgetTestEnv.awm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommercialWidgetTest {
    @Test
    fun commercialWidgetShowsPcinfo() {
        WidgetTestEnv.start()
        WidgetTestEnv.onlyProviders(CommercialWidget::class.java)
        val id = WidgetTestEnv.place(CommercialWidget::class.java, LayoutIds.commercialWidget)
        CommercialReqService().refreshDataAsync(app, id, "test", Bundle())
        // ifEmpty maps a still-blank title to null, so the wait lasts until the served text is
        // drawn. The content is then read directly from the same widget's view.
        val title = WidgetTestEnv.await {
            shadowOf(awm).getViewFor(id)?.findViewById<TextView>(IdRes.pcTitle)?.text?.toString()?.ifEmpty { null }
        }
        assertEquals("Winter event", title)
        assertEquals("Log in for a free crate", shadowOf(awm).getViewFor(id).requireViewById<TextView>(IdRes.pcContent).text.toString())
    }
}
