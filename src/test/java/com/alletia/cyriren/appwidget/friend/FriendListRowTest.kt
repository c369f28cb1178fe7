/*
 * Builds the large list widget's row factory with two friends in the intent and checks the rows it
 * makes. Ann's served avatar is fetched and drawn at the avatar size. Bob's failing URL leaves the
 * small placeholder and produces one widget_icon_failed event. Rows are made on a worker thread
 * and read once await sees the list.
 */
package com.alletia.cyriren.appwidget.friend

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.WidgetTestEnv
import com.alletia.cyriren.appwidget.WidgetTestEnv.app
import com.tdatamaster.tdm.TDataMaster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendListRowTest {
    /**
     * Inflates the row into a throwaway parent and measures the bitmap in its avatar view. The
     * cast assumes the drawable is a BitmapDrawable.
     */
    private fun avatarWidth(row: RemoteViews): Int {
        val avatar = row.apply(app, FrameLayout(app)).requireViewById<ImageView>(IdRes.avatar)
        return (avatar.drawable as BitmapDrawable).bitmap.width
    }

    @Test
    fun rowShowsServedAvatarAndFailedUrlKeepsPlaceholderReportedOnce() {
        val server = WidgetTestEnv.start()
        val img = "https://api.service.example:${server.port()}/img"
        // Bob's entry has only uid, nickname and avatar. Ann's also carries relation and online
        // values.
        val friends = """[{"uid":"1","nickname":"Ann","avatar":"$img/ann.png","relationValue":"2","onlineValue":"4"},
            {"uid":"2","nickname":"Bob","avatar":"$img/gone.png"}]"""
        val intent = Intent(app, LargeListWidgetService::class.java).putExtra("widgetId", 7).putExtra("friend_list_data", friends)
        // The same intent goes both to the service and to onGetViewFactory.
        val factory = Robolectric.buildService(LargeListWidgetService::class.java, intent).create().get().onGetViewFactory(intent)
        // The host binds rows on a binder thread, never on the main one.
        var rows: List<RemoteViews>? = null
        Thread {
            factory.onCreate()
            // count and getViewAt run on this thread after onCreate. A null row makes !! throw
            // here, rows stays null and the wait below fails.
            rows = (0 until factory.count).map { factory.getViewAt(it)!! }
        }.start()
        // Destructuring takes the first two rows, in the order of the JSON: Ann, then Bob.
        val (ann, bob) = WidgetTestEnv.await { rows }

        assertEquals("Ann", ann.apply(app, FrameLayout(app)).requireViewById<TextView>(IdRes.nickname).text.toString())
        assertTrue(server.requests().any { it.path == "/img/ann.png" })
        // The served image ends up at the avatar_size dimension, so a matching width shows it was
        // drawn rather than the placeholder.
        assertEquals(app.resources.getDimensionPixelSize(DimenRes.avatar_size), avatarWidth(ann))
        // The failed URL leaves the default avatar (8 px) and is reported once, though fetched twice.
        assertEquals(8, avatarWidth(bob))
        // Counts only the events for Bob's URL, matched on the end of the extra field.
        assertEquals(1, TDataMaster.getInstance().events().count { it.fields["name"] == "widget_icon_failed" && it.fields["extra"]!!.endsWith("/img/gone.png") })
    }
}
