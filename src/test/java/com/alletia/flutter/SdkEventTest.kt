package com.alletia.flutter

import com.alletia.cyriren.start.Start
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.flutter.im.CyrirenBGService
import com.alletia.flutter.utils.AuthUtil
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

@RunWith(RobolectricTestRunner::class)
class SdkEventTest {
    private val quiet = PrintStream(OutputStream.nullOutputStream())

    @Test
    fun logoutClearsTheStoredLoginAndACommandWithoutActionOnlyLogs() {
        val game = Start.launch(quiet)
        MMKVUtil.encodeString("sns_info", "/club/home?openId=u1&env=1")

        val app = shadowOf(RuntimeEnvironment.getApplication())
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
        val service = shadowOf(Start.service(CyrirenBGService::class.java.name).get())

        UserMgr.getInstance().init("/club/home?env=1&openId=u1")
        CyrirenSDK.event(game, """{"action":"stop_service"}""")
        Start.runStarted(200)
        assertFalse(service.isStoppedBySelf)

        UserMgr.getInstance().init("/club/home?env=0&openId=u1")
        CyrirenSDK.event(game, """{"action":"stop_service"}""")
        Start.runStarted(200)
        assertTrue(service.isStoppedBySelf)
    }
}
