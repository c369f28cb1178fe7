/*
 * Walks through placing the PK widget. The provider's XML must name PkConfigActivity as its
 * configure screen. Picking Bob in that screen stores him as the widget's PK player. Confirming
 * finishes the screen, sends a pkinfo request for his id and draws his name on the right side. The
 * steps run in order on one widget id.
 */
package com.alletia.cyriren.appwidget.pk

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.LayoutIds
import com.alletia.cyriren.appwidget.WidgetTestEnv
import com.alletia.cyriren.appwidget.WidgetTestEnv.app
import com.alletia.cyriren.appwidget.WidgetTestEnv.awm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PkWidgetTest {
    @Test
    fun placedPkWidgetIsSetUpWithAPickedPlayerAndShowsItsPk() {
        val server = WidgetTestEnv.start()
        WidgetTestEnv.onlyProviders(CyrirenPopularVSWidget::class.java)
        val id = WidgetTestEnv.place(CyrirenPopularVSWidget::class.java, LayoutIds.pkWidget)
        // The launcher opens the configure screen that the provider's appwidget-provider XML names.
        val info = app.packageManager.getReceiverInfo(ComponentName(app, CyrirenPopularVSWidget::class.java), PackageManager.GET_META_DATA)
        val xml = info.loadXmlMetaData(app.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
        // Skips parser events up to the appwidget-provider start tag, where its attributes can be
        // read.
        while (xml.name != "appwidget-provider") xml.next()
        assertEquals(PkConfigActivity::class.java.name, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"))

        val activity = Robolectric.buildActivity(PkConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        val list = activity.requireViewById<RecyclerView>(IdRes.PKLIST_RECYCLER_VIEW)
        val bob = WidgetTestEnv.await {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // a frame, for the list's layout
            // Position 1 is the second served player. The holder is null until the list has laid
            // it out.
            list.findViewHolderForAdapterPosition(1)
        }
        assertEquals("Bob", bob.itemView.requireViewById<TextView>(IdRes.NICKNAME_TEXT_VIEW).text.toString())
        bob.itemView.performClick()
        // Picking Bob stores the PK mode and his id, 1002, under this widget id.
        assertEquals(listOf("FOR_POPULARITY_PK", "1002"), PkInfoReqService.getPKPlayerInfo(id))

        activity.requireViewById<View>(IdRes.CONFIRM_BUTTON).performClick()
        // Confirming ends the configure screen.
        assertTrue(activity.isFinishing)
        // Waits until the latest pkinfo request carries Bob's targetId, not just until any pkinfo
        // request is made.
        WidgetTestEnv.await { server.requests().lastOrNull { it.path == "/widget/pkinfo" }?.takeIf { it.body.contains("\"targetId\":1002") } }
        // ifEmpty keeps the wait going while the right-hand name is still blank.
        val name = WidgetTestEnv.await { shadowOf(awm).getViewFor(id)?.findViewById<TextView>(IdRes.pkRightName)?.text?.toString()?.ifEmpty { null } }
        assertEquals("Bob", name)
    }
}
