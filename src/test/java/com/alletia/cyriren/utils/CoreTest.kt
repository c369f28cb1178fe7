/*
 * Tests the core startup services against the local stub server. Before each test, storage,
 * networking, reporting and the user are initialised from a route, and the server's recorded
 * requests are then cleared, so each test sees only its own traffic. Reply sets under the test
 * resources' core folder decide what the server answers. await polls the main looper until a
 * callback has stored a value, which is how the asynchronous config fetch and report results are
 * read.
 */
package com.alletia.cyriren.utils

import android.os.Looper
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.cyriren.utils.iswitch.SwitchBit
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.report.QAPMReport
import com.alletia.cyriren.utils.report.ReportUtil
import com.tdatamaster.tdm.TDataMaster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File

/** The core jobs as the process start joins them: MMKV, remote config and reports over CoreNet and the stub server. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun start() {
        server = StubServer.start()
        MMKVUtil.init(app)
        CoreNet.init(app)
        ReportUtil.init(app, true)
        // The route's query supplies the user's identity; openId u1 is what the report test later
        // finds in event fields and request headers.
        UserMgr.getInstance().init("/club/home?openId=u1&uid=r1&ticket=t1&env=2&lang=en&accountregion=US")
        // Clearing after the inits drops the requests they sent, so single() in a test sees only
        // that test's own request.
        server.clearRequests()
    }

    private fun replies(name: String) = server.setReplies(File(javaClass.getResource("/core/$name")!!.toURI()))

    /**
     * Polls for up to 20 seconds, running main-looper tasks before each check; the first non-null
     * value ends the wait.
     */
    private fun <T> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out")
        // fail always throws, but the compiler cannot see that, so this throw gives the function
        // an ending without a return value.
        throw AssertionError()
    }

    private fun fetch(): Pair<Int, Map<String, String>> {
        var answer: Pair<Int, Map<String, String>>? = null
        // The callback only stores the code and key-value map; fetch returns them once await finds
        // them set.
        PBConfigMgr.getInstance().fetchConfig(ClientKVReq(), { code, kv -> answer = code to kv }, true, false)
        return await { answer }
    }

    @Test
    fun remoteSwitchFollowsServedConfig() {
        replies("on")
        assertEquals(0, fetch().first)
        // single() also proves that the fetch sent exactly one request.
        assertEquals("/config/clientkv", server.requests().single().path)
        assertTrue(PBConfigMgr.instance.isSwitchOn(SwitchBit.LAUNCH_SDK))

        replies("off")
        assertEquals(0, fetch().first)
        assertFalse(PBConfigMgr.instance.isSwitchOn(SwitchBit.LAUNCH_SDK))
    }

    @Test
    fun userInfoSetsIdentityAndEnvHost() {
        UserMgr.getInstance().init("/club/home?openId=u2&ticket=t2&env=1")
        replies("on")
        fetch()
        val request = server.requests().single()
        assertEquals("test-api.service.example", request.host)
        assertEquals("u2", request.headers["openid"]?.single())
        assertEquals("t2", request.headers["ticket"]?.single())
    }

    @Test
    fun errorReplyFallsBackToStoredConfig() {
        replies("on")
        fetch()
        // The first fetch stored the served config. The error reply then gives code -1, while the
        // entries and the switch still come from what was stored.
        replies("error")
        val (code, kv) = fetch()
        assertEquals(-1, code)
        assertEquals("32", kv["native_universal_cnf"])
        assertTrue(PBConfigMgr.instance.isSwitchOn(SwitchBit.LAUNCH_SDK))
    }

    @Test
    fun firstReplyWithoutEntriesGivesAnEmptyConfig() {
        MMKVUtil.encodeString(PBConfigMgr.instance.getStorageKey(), "")
        replies("no-kv")
        assertEquals(0 to emptyMap<String, String>(), fetch())
    }

    @Test
    fun eventReachesTdmAndQapm() {
        replies("on")
        var answer: Pair<Boolean, String>? = null
        val callback = object : QAPMReport.ReportCallback {
            override fun onResult(ok: Boolean, msg: String) {
                answer = ok to msg
            }
        }
        // desc is passed as the number 7; the checks below expect it as the string "7" among the
        // event fields.
        ReportUtil.reportEvent("ei", mapOf("name" to "core_test", "desc" to 7), true, callback)

        // last() takes the newest event recorded, so events left by earlier tests do not matter.
        val event = TDataMaster.getInstance().events().last()
        assertEquals(ReportUtil.srcId, event.srcId)
        assertEquals("ei", event.eventId)
        assertEquals("core_test", event.fields["name"])
        assertEquals("7", event.fields["desc"])
        assertEquals("u1", event.fields["openid"])

        assertEquals(true to "", await { answer })
        val request = server.requests().single { it.path == "/qapm/report/send" }
        // The body is also the assertion message, so a failure prints what was sent.
        assertTrue(request.body, request.body.contains("\"scene\":22") && request.body.contains("\"name\":\"core_test\""))
        assertEquals("u1", request.headers["openid"]?.single())

        replies("error")
        answer = null
        ReportUtil.reportEvent("ei", mapOf("name" to "core_test"), true, callback)
        // With the error replies, the callback gets false together with the server's message.
        assertEquals(false to "ticket expired", await { answer })
    }
}
