/*
 * Checks TransceiverManager's rules and error paths on Robolectric: delay detection's single
 * answer and cancel, its rejection of a short wait, the missing-file tapd upload, a qos refused by
 * the server, unknown local tasks and the boce averaging. Each test gets a fresh manager from
 * TgpaTestEnv.init. Asynchronous answers land in small blocking queues that the tests poll with
 * timeouts. Local task answers are JSON objects whose "localTaskApi" member carries a string
 * "code".
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.transceivertool.command.detectnet.BoceTask;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Rules and error paths the game's calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class TransceiverRulesTest {
    private Context context;
    private TransceiverManager tm;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        tm = TgpaTestEnv.init(context);
    }

    @Test
    public void delayDetectionPastItsWaittimeAnswersOnceWithWhatItHas() throws Exception {
        // The probes below rely on real socket timeouts, so time has to pass for real off the test
        // thread.
        TgpaTestEnv.realSleepOffTestThread();
        // a peer that never answers: each probe waits its 1500 ms socket timeout
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 40000))) {
            BlockingQueue<ArrayList<NetworkInfo>> answers = new ArrayBlockingQueue<>(4);

            // 0 is the synchronous acceptance; the answer itself arrives later on the callback.
            assertEquals(0, tm.detectNetDelayInfo(TransceiverManagerTest.param(3, 1500, 2000),
                    TransceiverManagerTest.delayCallback(answers)));

            assertNotNull(answers.poll(5, TimeUnit.SECONDS));
            // Waiting a further 1.5 s after the first answer checks that the callback fires
            // exactly once.
            assertNull("answered a second time", answers.poll(1500, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void aCancelledDelayDetectionNeverAnswers() throws Exception {
        TgpaTestEnv.realSleepOffTestThread();
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 40000))) {
            BlockingQueue<ArrayList<NetworkInfo>> answers = new ArrayBlockingQueue<>(4);

            tm.detectNetDelayInfo(TransceiverManagerTest.param(3, 1500, 2000), TransceiverManagerTest.delayCallback(answers));
            // The 300 ms pause lets detection start before it is cancelled, so the test covers
            // cancelling a running detection rather than one not yet begun.
            Thread.sleep(300);
            tm.cancelDetectNetDelayInfo();

            // Three seconds of silence covers the time in which the uncancelled run answers in the
            // previous test.
            assertNull(answers.poll(3, TimeUnit.SECONDS));
        }
    }

    @Test
    public void detectNetDelayInfoRefusesAWaittimeUnder2s() {
        int code = tm.detectNetDelayInfo(TransceiverManagerTest.param(3, 500, 1000),
                TransceiverManagerTest.delayCallback(new ArrayBlockingQueue<>(1)));

        // The refusal is returned directly, and the test expects no callback for it.
        assertEquals(1002, code);
    }

    @Test
    public void tapdUploadWithoutAnyLogFileAnswersNoFile() throws Exception {
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);
        String missing = new File(context.getFilesDir(), "missing.log").getAbsolutePath();

        // The path points at a file that is never created.
        tm.localTaskApi(TransceiverManagerTest.tapdRequest(missing), answers::add);

        JSONObject answer = new JSONObject(answers.poll(5, TimeUnit.SECONDS)).getJSONObject("localTaskApi");
        assertEquals("1023", answer.getString("code"));
        // The upload stops before asking the server for a file token.
        assertNull(TgpaTestEnv.request("/task/getfiletoken"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void qosRefusedByTheServerIsAnsweredAsAnInvalidResponse() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected LTE mobile network is installed before the qos call is made.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, android.net.NetworkInfo.State.CONNECTED));
        TgpaTestEnv.reply("enq/startQos.json", "{\"code\":1,\"msg\":\"refused\"}");
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);

        tm.registerCallback(answers::add);
        // This form passes no callback of its own, so the answer goes to the one registered above.
        tm.localTaskApi("{\"type\":\"qos\",\"cmd\":\"startQos\",\"name\":\"qos\",\"param\":{\"ip\":\"127.0.0.1\"}}");

        JSONObject answer = new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getJSONObject("localTaskApi");
        assertEquals("1012", answer.getString("code"));
    }

    @Test
    public void boceAverageSendTimeCountsTheLostPackets() throws Exception {
        BoceTask task = new BoceTask("tcp-local", 1, "boce", new HashMap<>(), "");

        // Send times 4, 6 and 5 average 5.0 with the lost packet's time counted. Receive times 1
        // and 2 average 1.5, because the lost packet's -1 is left out.
        task.checkTCPResult(new ArrayList<>(Arrays.asList("1", "4;1", "6;2", "5;-1")));

        assertEquals("5.0", task.result.get("send_pkg_avg_time"));
        assertEquals("1.5", task.result.get("rece_pkg_avg_time"));
    }

    @Test
    public void anUnknownLocalTaskIsAnsweredAtOnce() throws Exception {
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);

        tm.localTaskApi("{\"type\":\"nope\",\"cmd\":\"x\",\"name\":\"n\",\"param\":{}}", answers::add);

        // A one-second poll shows the answer comes straight away rather than after any network
        // work.
        assertEquals("1002", new JSONObject(answers.poll(1, TimeUnit.SECONDS)).getJSONObject("localTaskApi").getString("code"));
    }
}
