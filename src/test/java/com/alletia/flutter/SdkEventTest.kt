package com.alletia.flutter

import com.alletia.cyriren.start.Start
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.flutter.utils.AuthUtil
import java.io.OutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkEventTest {

    @Test
    fun logoutClearsTheStoredLoginAndACommandWithoutActionOnlyLogs() {
        val game = Start.launch(PrintStream(OutputStream.nullOutputStream()))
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
}
