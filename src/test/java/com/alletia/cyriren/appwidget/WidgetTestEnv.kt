/*
 * Shared setup for the widget feature tests. start() comes first: it starts the StubServer on the
 * /widgets-features/replies files, initializes MMKV, CoreNet and ReportUtil, logs a user in
 * through UserMgr and AuthUtil, then clears the request log. place() puts a widget on the shadow
 * home screen, and onlyProviders limits which providers receive broadcasts. await polls the main
 * looper for a result, and adapterIntent reads the intent a RemoteViews list was given.
 */
package com.alletia.cyriren.appwidget

import android.appwidget.AppWidgetManager
import android.os.Looper
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.report.ReportUtil
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File

/** The widgets' world in tests: the stub server with this area's reply files, a logged-in user, the launcher's AppWidgetManager. */
object WidgetTestEnv {
    /**
     * Read anew on each access, so each test sees its own application.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val awm: AppWidgetManager get() = AppWidgetManager.getInstance(app)

    fun start(): StubServer {
        val server = StubServer.start()
        server.setReplies(File(WidgetTestEnv::class.java.getResource("/widgets-features/replies")!!.toURI()))
        MMKVUtil.init(app)
        CoreNet.init(app)
        ReportUtil.init(app, true)
        // UserMgr takes the ids and locale from the query of this route string.
        UserMgr.getInstance().init("/club/home?openId=u1&uid=r1&ticket=t1&env=2&lang=en&accountregion=US")
        // The game has handed the club its login, as widgets need before they ask for data.
        com.alletia.flutter.utils.AuthUtil.saveGameInfo(app, "openId=u1&uid=r1&ticket=t1&env=2")
        // Traffic from the init calls is dropped, so a test counts only its own requests.
        server.clearRequests()
        return server
    }

    /** A widget of [provider] placed on the home screen, bound to the provider's info as the launcher binds it. */
    fun place(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int): Int {
        val info = android.appwidget.AppWidgetProviderInfo().apply { this.provider = android.content.ComponentName(app, provider) }
        shadowOf(awm).addInstalledProvider(info)
        // Without this, bindAppWidgetIdIfAllowed refuses and the id stays unbound.
        shadowOf(awm).setAllowedToBindAppWidgets(true)
        // createWidget returns the new widget's id, which is the value place() hands back.
        val id = shadowOf(awm).createWidget(provider, layout)
        awm.bindAppWidgetIdIfAllowed(id, info.provider)
        // The update it sends is handled now: Robolectric finishes a receiver's broadcasts that queue up together twice.
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    /**
     * Robolectric hands an explicit broadcast also to every manifest receiver whose filter matches
     * its action, so the providers a test does not use are taken out (Android delivers it to one).
     */
    fun onlyProviders(vararg keep: Class<out android.appwidget.AppWidgetProvider>) {
        // Only AppWidgetProvider receivers are removed; other receivers stay registered.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .filter { it is android.appwidget.AppWidgetProvider && it.javaClass !in keep }.forEach { app.unregisterReceiver(it) }
    }

    /**
     * Returns the first non-null result. The main looper is idled before every try, and the test
     * fails after 20 seconds.
     */
    fun <T> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out")
        // Never reached, since fail throws. Kotlin needs it because fail is declared void in Java.
        throw AssertionError()
    }

    /** What a widget list's RemoteViewsService was handed: the adapter intent set on [viewId]. */
    fun adapterIntent(views: android.widget.RemoteViews, viewId: Int): android.content.Intent {
        // Reads RemoteViews' private action list by reflection, so it depends on the field being
        // named mActions in the android jar Robolectric loads.
        val actions = android.widget.RemoteViews::class.java.getDeclaredField("mActions").apply { isAccessible = true }.get(views) as List<*>
        // The first action of class SetRemoteViewsAdapterIntent is taken; if there is none, first
        // throws NoSuchElementException.
        val action = actions.first { it!!.javaClass.simpleName == "SetRemoteViewsAdapterIntent" }!!
        // mIntent is the action's private field that holds the adapter intent.
        return action.javaClass.getDeclaredField("mIntent").apply { isAccessible = true }.get(action) as android.content.Intent
    }
}
