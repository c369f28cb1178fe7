/*
 * Robolectric tests of the friend home-screen widgets against a local StubServer. setUp wipes
 * MMKV, starts the server on the /widgets-core/replies files and saves a logged-in game account.
 * Each test then binds widgets on the shadow AppWidgetManager, sends the launcher's update and
 * idles the main looper until the rendered views change. It then checks the server's request log
 * and the views. Each test uses its own widget ids, and tearDown stops the server.
 */
package com.alletia.cyriren.appwidget

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alletia.cyriren.appwidget.util.WidgetInstallHelper
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.flutter.utils.AuthUtil
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class WidgetCoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each use, so every test reads the AppWidgetManager of its current application.
     */
    private val awm get() = AppWidgetManager.getInstance(app)
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // MMKV must be initialized before its keys can be cleared. A predicate that matches every
        // key wipes the caches and config a previous test left behind.
        MMKVUtil.init(app)
        MMKVUtil.removeKeyContains { true }
        CoreNet.init(app)
        server = StubServer.start()
        // Replies come from files in the test resources; a missing folder fails here at the !!.
        server.setReplies(File(javaClass.getResource("/widgets-core/replies")!!.toURI()))
        // Requests made during startup are dropped, so each test's counts start at zero.
        server.clearRequests()
        // Logs the widgets in with test ids; the logged-out test clears this again.
        AuthUtil.saveGameInfo(app, "sns://info?openId=o1&uid=u1&ticket=t1")
        // Runs whatever those calls posted to the main looper before the test body starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        // Stopped through the static StubServer rather than the instance, after every test,
        // whether it passes or fails.
        StubServer.stop()
    }

    /**
     * Binding alone sends no update; tests call update() when they want the widget drawn.
     */
    private fun bind(cls: Class<out AppWidgetProvider>, id: Int): Int {
        val cn = ComponentName(app, cls)
        shadowOf(awm).addInstalledProvider(AppWidgetProviderInfo().apply { provider = cn })
        shadowOf(awm).bindAppWidgetId(id, cn)
        return id
    }

    /** The launcher's update of a newly bound widget. */
    private fun update(cls: Class<out AppWidgetProvider>, vararg ids: Int) {
        // The broadcast is explicit to one provider class and carries the ids as the launcher
        // would. Robolectric still offers it to other matching providers, so tests call
        // onlyProviders first.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(app, cls))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
    }

    /** Replies arrive on the main looper from request threads: idle it until [cond] holds. */
    private fun waitFor(what: String, cond: () -> Boolean) {
        // The limit is 15 seconds of wall-clock time. The condition is tested first, so one that
        // already holds returns at once.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            // check throws IllegalStateException naming what was being awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            // The pause gives request threads time to post their replies.
            Thread.sleep(20)
        }
    }

    /**
     * Only /widget/info requests count, so calls to other paths leave the numbers unchanged.
     */
    private fun infoRequests() = server.requests().count { it.path == "/widget/info" }

    /**
     * Null when the widget has no view yet or the view lacks that id.
     */
    private fun text(id: Int, viewId: Int) = shadowOf(awm).getViewFor(id)?.findViewById<TextView>(viewId)?.text?.toString()

    /**
     * False also for a missing view, so !shown holds when the view is absent.
     */
    private fun shown(id: Int, viewId: Int) = shadowOf(awm).getViewFor(id)?.findViewById<View>(viewId)?.visibility == View.VISIBLE

    /**
     * Leaves only the large provider registered, then binds and updates it. It returns once the
     * online count reads " 2", leading space included, which is how the reply files render it.
     */
    private fun loadLarge(id: Int) {
        WidgetTestEnv.onlyProviders(CyrirenAppLargeWidget::class.java)
        bind(CyrirenAppLargeWidget::class.java, id)
        update(CyrirenAppLargeWidget::class.java, id)
        waitFor("friends shown") { text(id, IdRes.onlineCountText) == " 2" }
    }

    @Test
    fun largeWidgetLoggedInRequestsCachesAndShowsFriends() {
        loadLarge(11)
        assertEquals(1, infoRequests())
        assertTrue(com.alletia.cyriren.appwidget.friend.LargeFriendReqService.internalGetRspCache()!!.contains("Bob"))
        assertTrue(!shown(11, IdRes.emptyView))
    }

    @Test
    fun largeWidgetLoggedOutShowsNoAuthAndOpensTheGame() {
        // The saved game login is cleared before binding. The widget must then show its no-auth
        // layout, tapping the main area must start the game's activity, and no info request may be
        // sent.
        AuthUtil.clearGameInfo()
        WidgetTestEnv.onlyProviders(CyrirenAppLargeWidget::class.java)
        bind(CyrirenAppLargeWidget::class.java, 12)
        update(CyrirenAppLargeWidget::class.java, 12)
        waitFor("no-auth layout") { shown(12, IdRes.no_auth_layout) }
        shadowOf(awm).getViewFor(12)!!.findViewById<View>(IdRes.primaryClickArea)!!.performClick()
        assertEquals("com.epicgames.ue4.GameActivity", shadowOf(app).nextStartedActivity.component?.className)
        assertEquals(0, infoRequests())
    }

    @Test
    fun largeWidgetOfflineShowsNetErrorAndItsRefreshLoadsTheData() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The live network is saved so it can be restored. Setting it to null makes the device
        // look offline to the widget.
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        WidgetTestEnv.onlyProviders(CyrirenAppLargeWidget::class.java)
        bind(CyrirenAppLargeWidget::class.java, 13)
        update(CyrirenAppLargeWidget::class.java, 13)
        waitFor("net-error layout") { shown(13, IdRes.net_error_layout) }
        // While offline, the widget asks the server nothing.
        assertEquals(0, infoRequests())
        // The network is back before the tap, so the refresh can reach the server and sends
        // exactly one request.
        shadowOf(cm).setActiveNetworkInfo(online)
        shadowOf(awm).getViewFor(13)!!.findViewById<View>(IdRes.netErrorRefresh)!!.performClick()
        waitFor("friends shown") { text(13, IdRes.onlineCountText) == " 2" }
        assertEquals(1, infoRequests())
    }

    @Test
    fun smallWidgetShowsFriends() {
        // The small widget follows the same load path and also makes one request.
        WidgetTestEnv.onlyProviders(CyrirenAppSmallWidget::class.java)
        bind(CyrirenAppSmallWidget::class.java, 14)
        update(CyrirenAppSmallWidget::class.java, 14)
        waitFor("friends shown") { text(14, IdRes.onlineCountText) == " 2" }
        assertEquals(1, infoRequests())
    }

    @Test
    fun alarmRefreshesEveryWidgetAndArmsTheNextAlarm() {
        loadLarge(15)
        // The small widget is bound but never updated, so only the alarm's refresh can mark its
        // type as fetched.
        bind(CyrirenAppSmallWidget::class.java, 16)
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Every pending alarm is cancelled, so any alarm found at the end must have been set by
        // this refresh.
        shadowOf(am).scheduledAlarms.forEach { am.cancel(it.operation!!) }
        server.clearRequests()
        // Taken before the broadcast, so success times at or after it must come from this refresh.
        val t0 = System.currentTimeMillis()
        app.sendBroadcast(Intent(app, UserActionReceiver::class.java)
            .setAction("com.alletia.cyriren.alarm_refresh_data").putExtra("from", "alarm"))
        waitFor("both widgets refreshed") {
            // Waits until the internal types at positions 1 and 2 both record a success time no
            // earlier than t0. A type that was never fetched reads as the default 0.
            WidgetCommonType.WidgetInternalType.values().slice(1..2).all { WidgetAlarmMgr.getLastSucReqTime(it, 0) >= t0 }
        }
        // One /widget/info request per bound widget.
        assertEquals(2, infoRequests())
        assertNotNull(shadowOf(am).nextScheduledAlarm)
    }

    @Test
    fun reqDataWorkRunByWorkManagerRefreshesTheWidgets() {
        // With a SynchronousExecutor, work runs on whichever thread triggers it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        loadLarge(17)
        // the reply's kv turned the periodic work on ("double_alarm"); the next registration enqueues it
        update(CyrirenAppLargeWidget::class.java, 17)
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails the test unless exactly one work item carries the tag.
        val work = WorkManager.getInstance(app).getWorkInfosByTag("req_data_worker_tag").get().single()
        server.clearRequests()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // The driver runs on its own thread. That lets this thread keep idling the main looper,
        // where replies arrive, until the work ends.
        val runner = Thread { driver.setAllConstraintsMet(work.id); driver.setPeriodDelayMet(work.id) }.apply { start() }
        waitFor("work ran") { !runner.isAlive }
        // Running the work makes exactly one info request.
        assertEquals(1, infoRequests())
    }

    @Test
    fun installedWidgetTypesIsTheBitmaskOfWhatIsBound() {
        bind(CyrirenAppLargeWidget::class.java, 18)
        bind(CyrirenAppSmallWidget::class.java, 19)
        // Binding alone, with no update, sets one bit per bound widget type, so two types give
        // 0b11, which is 3.
        assertEquals(0b11, AppWidgetHelper.getInstalledWidgetTypes(app))
    }

    @Test
    fun pinRequestAsksToPinAndThePinnedCallbackReportsSuccess() {
        // The shadow is told that pinning is supported before install asks.
        shadowOf(awm).setRequestPinAppWidgetSupported(true)
        val states = mutableListOf<AppWidgetHelper.AddState>()
        // The listener is a static on AppWidgetHelper, so it is set only around this call and
        // cleared before the asserts.
        AppWidgetHelper.addWidgetListener = object : AppWidgetHelper.AddWidgetListener {
            override fun onAddStateChanged(state: AppWidgetHelper.AddState) { states += state }
        }
        WidgetInstallHelper.install(app, CyrirenAppLargeWidget::class.java, WidgetCommonType.WidgetType.TYPE_FRIEND.ordinal)
        shadowOf(Looper.getMainLooper()).idle()
        AppWidgetHelper.addWidgetListener = null
        // Exactly two states are expected, in this order: ADDING, then ADD_SUC.
        assertEquals(listOf(AppWidgetHelper.AddState.ADDING, AppWidgetHelper.AddState.ADD_SUC), states)
        // The success is also shown to the user as a toast with the addWidgetSuccess string.
        assertEquals(app.getString(StringRes.addWidgetSuccess), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expiredTicketLogsTheWidgetOutAndWipesItsCache() {
        loadLarge(20)
        // From here on every reply comes from the expired folder, so the next request gets the
        // expired-ticket answer.
        server.setReplies(File(javaClass.getResource("/widgets-core/expired")!!.toURI()))
        // Tapping refresh sends that request.
        shadowOf(awm).getViewFor(20)!!.findViewById<View>(IdRes.refreshContainer)!!.performClick()
        waitFor("no-auth layout") { shown(20, IdRes.no_auth_layout) }
        // After logout, the saved login and the large friend cache both read as empty strings.
        assertEquals("", AuthUtil.getSnsInfo())
        assertEquals("", com.alletia.cyriren.appwidget.friend.LargeFriendReqService.internalGetRspCache())
    }
}
