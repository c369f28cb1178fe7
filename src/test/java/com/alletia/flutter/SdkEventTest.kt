/*
 * Sends JSON commands through CyrirenSDK.event, and a widget request through requestInstallWidget,
 * to a game from Start.launch. It then checks the effects on the stored login, the background
 * service, fetched config and widget pinning. Each event is followed by Start.runStarted before
 * anything is checked. The third test first resets MMKV storage, the stored game info and
 * CoreNet's fields, and answers the SDK's requests from a StubServer.
 */
package com.alletia.flutter

import android.appwidget.AppWidgetManager
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.start.Start
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.flutter.im.CyrirenBGService
import com.alletia.flutter.utils.AuthUtil
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SdkEventTest {
    /**
     * A print stream that drops everything, handed to Start.launch so launching prints nothing.
     */
    private val quiet = PrintStream(OutputStream.nullOutputStream())

    @Test
    fun logoutClearsTheStoredLoginAndACommandWithoutActionOnlyLogs() {
        val game = Start.launch(quiet)
        MMKVUtil.encodeString("sns_info", "/club/home?openId=u1&env=1")

        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the shadow's queue of started services, so the assertNull below shows the
        // status-only event started none.
        while (app.nextStartedService != null) continue
        CyrirenSDK.event(game, """{"status":true}""")
        assertNull(app.nextStartedService)
        assertEquals("/club/home?openId=u1&env=1", AuthUtil.getSnsInfo())

        CyrirenSDK.event(game, """{"action":"logout"}""")
        Start.runStarted(300)
        assertEquals("", AuthUtil.getSnsInfo())
    }

    @Test
    fun stopServiceActsOnlyInTheDevEnvironment() {
        val game = Start.launch(quiet)
        val service = shadowOf(Start.service(CyrirenBGService::class.java.name))

        UserMgr.getInstance().init("/club/home?env=1&openId=u1")
        CyrirenSDK.event(game, """{"action":"stop_service"}""")
        Start.runStarted(200)
        // The env=1 case runs first, since the same shadow is checked again after the env=0 event.
        assertFalse(service.isStoppedBySelf)

        UserMgr.getInstance().init("/club/home?env=0&openId=u1")
        CyrirenSDK.event(game, """{"action":"stop_service"}""")
        Start.runStarted(200)
        assertTrue(service.isStoppedBySelf)
    }

    @Test
    fun aFirstLoginFetchesTheConfigTheStartCouldNotAndAWidgetRequestThenPins() {
        val app = RuntimeEnvironment.getApplication()
        // A first start: no login stored, and CoreNet without an env, as in a new process.
        MMKVUtil.init(app)
        AuthUtil.clearGameInfo()
        // With initialized false and httpClient null, CoreNet is left as before its first setup,
        // so the config fetch below starts from that state.
        ReflectionHelpers.setField(CoreNet.getInstance(), "initialized", false)
        ReflectionHelpers.setField(CoreNet.getInstance(), "httpClient", null)
        val game = Start.launch(quiet)
        val server = StubServer.start()
        server.setReplies(File(javaClass.getResource("/core/first-login")!!.toURI()))
        // Dropping earlier requests lets single() below find exactly one clientkv request; it
        // throws on zero or several.
        server.clearRequests()

        CyrirenSDK.event(game, """{"action":"enter_game_lobby","authInfo":"sns://info?openId=o7&uid=u7&ticket=t7&env=2"}""")
        Start.runStarted(300)
        assertTrue(Start.waitFor({ PBConfigMgr.getInstance().optBool("universal_widget_install", false) }, 20_000))
        // The header value o7 is the openId from the authInfo string, so the request carried the
        // new login.
        assertEquals("o7", server.requests().single { it.path == "/config/clientkv" }.headers["openid"]?.single())

        val states = mutableListOf<AppWidgetHelper.AddState>()
        AppWidgetHelper.addWidgetListener = object : AppWidgetHelper.AddWidgetListener {
            override fun onAddStateChanged(state: AppWidgetHelper.AddState) { states += state }
        }
        // The shadow otherwise reports pin requests as unsupported.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        CyrirenSDK.requestInstallWidget(game, 0, null)
        Start.runStarted(300)
        // The listener is held on AppWidgetHelper itself, so it is cleared here to keep it out of
        // other tests.
        AppWidgetHelper.addWidgetListener = null
        assertEquals(AppWidgetHelper.AddState.ADDING, states.first())
    }
}
