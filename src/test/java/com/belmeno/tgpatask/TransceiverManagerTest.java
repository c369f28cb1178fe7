/*
 * Calls TransceiverManager as the game does and checks what reached the stub server or a peer the
 * test opens on 127.0.0.1. setUp runs TgpaTestEnv.init for every test, so each test starts with a
 * fresh stub and an empty request list. The cloud-control request, though, stays the one from the
 * first init in the process. Replies that must name the stub's port or a peer's port are written
 * with TgpaTestEnv.reply before the call. Results arrive asynchronously, through callbacks that
 * feed blocking queues or as report requests that the helpers at the bottom wait for and search.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.belmeno.tgpatask.transceivertool.json.NetworkInfoParam;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfo;
import com.belmeno.tgpatask.transceivertool.local.NetworkInfoCallback;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The game's calls into the SDK, each through to the stub server or a local peer opened for it. */
@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {
    private Context context;
    private TransceiverManager tm;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        tm = TgpaTestEnv.init(context);
    }

    @Test
    public void initFetchesCloudControlFromTheGivenUrl() {
        // Taken from the first init in the process, so it holds even when another test ran first.
        StubServer.Request cloud = TgpaTestEnv.cloudRequest;
        assertNotNull(cloud);
        assertEquals("POST", cloud.method);
        assertTrue(cloud.body, cloud.body.contains("sdk_type=task") && cloud.body.contains("open_id=openid-test"));
        // The host is the stub's url without the scheme, which shows the url given to init was
        // used.
        assertEquals("localhost:" + TgpaTestEnv.stub.port(), tm.getBaseConfig().getHost());
        assertTrue(tm.getControlConfig().getTaskAvailable());
    }

    @Test
    public void startRunsTheListedProbesAndReportsEachResult() throws Exception {
        // Port 0 picks a free port, which the task list below passes on; the socket is bound to
        // loopback only.
        try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                // Echoes bytes back until the client closes; any error just ends the thread.
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    OutputStream out = s.getOutputStream();
                    byte[] buf = new byte[256];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } catch (Exception ignored) {
                }
            });
            peer.start();
            // rangeEnd 9 is inclusive, so bytes 0 to 9 are ten bytes, matching the ten-character
            // string hashed here.
            String md5 = CosSigUtil.md5("0123456789".getBytes(StandardCharsets.UTF_8));
            // Four tasks: a ping, a TCP echo through the peer, a ranged GET on the stub, and a
            // signalpipe.
            TgpaTestEnv.reply("enq/probe_server.json", "{\"code\":0,\"message\":\"ok\",\"ip\":\"127.0.0.1\",\"task\":["
                    + "{\"name\":\"ping-local\",\"id\":101,\"type\":\"ping\",\"data\":{\"host\":\"127.0.0.1\",\"count\":\"2\",\"duration\":\"2\",\"method\":\"native\",\"v4v6\":\"v4\"}},"
                    + "{\"name\":\"tcp-local\",\"id\":102,\"type\":\"boce\",\"data\":{\"host\":\"127.0.0.1\",\"method\":\"TCP\",\"port\":\"" + echo.getLocalPort() + "\",\"count\":\"2\",\"content\":\"hello\",\"v4v6\":\"v4\"}},"
                    + "{\"name\":\"range-get\",\"id\":103,\"type\":\"httpboce\",\"data\":{\"method\":\"get\",\"url\":\"" + TgpaTestEnv.url() + "/probe/range.bin\",\"md5\":\"" + md5 + "\",\"rangeStart\":\"0\",\"rangeEnd\":\"9\",\"headInfo\":\"{}\"}},"
                    + "{\"name\":\"signal\",\"id\":104,\"type\":\"signalpipe\",\"data\":{\"signal\":\"to the game\"}}]}");

            assertEquals(0, tm.start());
            // Waits up to 20 seconds for all four report events and for the task thread to end, so
            // the assertions after it name whichever part is missing.
            TgpaTestEnv.await(() -> reportedEvents().size() >= 4 && !taskThreadAlive(), 20000);

            assertEquals(new HashSet<>(Arrays.asList("ENQ_ping", "ENQ_boce", "ENQ_httpboce", "ENQ_signalpipe")), reportedEvents());
            assertFalse("the task thread ends once every task is final", taskThreadAlive());
            // send_pkg 2 and rece_pkg 2 follow from count 2 in the ping and TCP tasks: both TCP
            // sends came back.
            assertTrue(reported("ENQ_ping").contains("\"send_pkg\":\"2\""));
            assertTrue(reported("ENQ_ping").contains("\"server_addr\":\"127.0.0.1\""));
            assertTrue(reported("ENQ_boce").contains("\"rece_pkg\":\"2\""));
            StubServer.Request range = TgpaTestEnv.request("/probe/range.bin");
            assertEquals("bytes=0-9", range.headers.get("Range").get(0));
            // the stub server answers the whole file (200), so no range md5 is taken
            assertTrue(reported("ENQ_httpboce").contains("\"dst_httpcode\":\"200\""));
            // signalpipe is not in the release list: refused, it still ends (FAILED, 1004)
            assertTrue(reported("ENQ_signalpipe").contains("\"event_code\":\"1004\""));
        }
    }

    @Test
    public void detectNetDelayInfoAnswersTheDelaysOf127001() throws Exception {
        // Installed before detection starts, so sleeps on worker threads during it take real time.
        TgpaTestEnv.realSleepOffTestThread();
        // A fixed port, since the param below carries only the IP and no port.
        try (DatagramSocket echo = new DatagramSocket(new InetSocketAddress("127.0.0.1", 40000))) {
            Thread peer = new Thread(() -> {
                byte[] buf = new byte[1024];
                try {
                    // Echoes every datagram to its sender until the socket closes at the end of
                    // the try; receive then throws and the thread ends.
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        echo.receive(p);
                        echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            peer.start();
            BlockingQueue<ArrayList<NetworkInfo>> answers = new ArrayBlockingQueue<>(4);
            int code = tm.detectNetDelayInfo(param(3, 500, 3000), delayCallback(answers));

            assertEquals(0, code);
            ArrayList<NetworkInfo> infos = answers.poll(10, TimeUnit.SECONDS);
            assertNotNull(infos);
            // One NetworkInfo per IP in the param, which lists only 127.0.0.1.
            assertEquals(1, infos.size());
            assertEquals("127.0.0.1", infos.get(0).getIp());
            String detail = infos.get(0).generateDetail();
            // The delays are the text between the first [ and ], split on comma and space; [12, 9,
            // 10] gives three values, one per packet of count 3.
            String[] delays = detail.substring(detail.indexOf('[') + 1, detail.indexOf(']')).split(", ");
            assertEquals(detail, 3, delays.length);
            for (String delay : delays) {
                // Each delay must parse as an integer of at least zero.
                assertTrue(detail, Integer.parseInt(delay) >= 0);
            }
        }
    }

    @Test
    public void detectBandwidthInfoReadsTheTestDownload() throws Exception {
        TgpaTestEnv.realSleepOffTestThread();
        // Fixed port 42000, since the param names only the IP.
        HttpServer download = HttpServer.create(new InetSocketAddress("127.0.0.1", 42000), 0);
        download.createContext("/testdownload", exchange -> {
            // Length 0 makes the response chunked, so bytes reach the client as each chunk is
            // flushed.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 30 chunks of 32 KiB, 960 KiB in all, with 20 ms between them, so the stream
                // lasts at least 600 ms.
                for (int i = 0; i < 30; i++) {
                    out.write(new byte[32 * 1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception ignored) {
            }
        });
        download.start();
        try {
            BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);
            NetworkInfoParam param = new NetworkInfoParam.Builder().ips(new ArrayList<>(List.of("127.0.0.1")))
                    .duration(300).size(32).count(1).sotimeout(200).build();
            int code = tm.detectBandwidthInfo(param, new NetworkInfoCallback() {
                @Override
                public void notifyBandwidth(String json) {
                    answers.add(json);
                }

                @Override
                public void notifyDelayInfo(ArrayList<NetworkInfo> list) {
                }
            });

            assertEquals(0, code);
            JSONObject answer = new JSONObject(answers.poll(10, TimeUnit.SECONDS));
            assertTrue(answer.toString(), answer.getBoolean("result"));
            // bandwidth must be positive, so some bytes were read from the test download.
            assertTrue(answer.toString(), answer.getJSONObject("data").getDouble("bandwidth") > 0);
        } finally {
            download.stop(0);
        }
    }

    @Test
    public void localTaskApiUploadsTheZippedLogsToTheTokensUrl() throws Exception {
        // A file under the app's files dir whose path goes into the upload request.
        File log = new File(context.getFilesDir(), "game.log");
        Files.write(log.toPath(), "log line".getBytes(StandardCharsets.UTF_8));
        // The token reply sends the upload to the stub's /cos/upload, with auth-123 as its
        // credential.
        TgpaTestEnv.reply("task/getfiletoken.json", "{\"code\":0,\"errmsg\":\"ok\",\"data\":{\"cosHost\":\""
                + TgpaTestEnv.url() + "/cos/upload\",\"authCodes\":\"auth-123\"}}");
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);

        // answers::add receives the SDK's answer string; the queue holds four, and add throws once
        // it is full.
        tm.localTaskApi(tapdRequest(log.getAbsolutePath()), answers::add);

        JSONObject answer = new JSONObject(answers.poll(15, TimeUnit.SECONDS)).getJSONObject("localTaskApi");
        assertEquals("0", answer.getString("code"));
        assertTrue(TgpaTestEnv.request("/task/getfiletoken").body.contains("uploadLogFile_"));
        StubServer.Request put = TgpaTestEnv.request("/cos/upload");
        assertEquals("PUT", put.method);
        assertEquals("auth-123", put.headers.get("Authorization").get(0));
        // A zip archive starts with PK, and the entry name game.log appears in its body.
        assertTrue(put.body.startsWith("PK") && put.body.contains("game.log"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void startQosOnWifiAnswersNetworkUnsupported() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network for the qos calls to see.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);

        tm.registerCallback(answers::add);
        // Qos is started both directly and through localTaskApi; only the first answer queued is
        // checked.
        tm.startQos("127.0.0.1");
        tm.localTaskApi("{\"type\":\"qos\",\"cmd\":\"startQos\",\"name\":\"qos\",\"param\":{\"ip\":\"127.0.0.1\"}}");

        JSONObject answer = new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getJSONObject("localTaskApi");
        assertEquals("1007", answer.getString("code"));
        // No request reached the stub's startQos path, so the refusal happened without the server.
        assertNull(TgpaTestEnv.request("/enq/startQos"));
    }

    @Test
    public void queryIpInfoAnswersTheServersCarrierAndRegion() throws Exception {
        TgpaTestEnv.reply("enq/queryIpInfo.json", "{\"operator\":\"loopback\",\"region\":\"local\"}");
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);

        tm.queryIpInfo("127.0.0.1", answers::add);

        JSONObject answer = new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getJSONObject("ipInfo");
        assertEquals("0", answer.getString("code"));
        assertEquals("loopback", answer.getJSONObject("data").getString("operator"));
        // The IP travels as the query string of the request.
        assertEquals("ip=127.0.0.1", TgpaTestEnv.request("/enq/queryIpInfo").query);
    }

    /**
     * Built the same way for each delay test: one loopback IP, packet size 32, duration 500 and a
     * fixed session id, while count, socket timeout and wait time vary.
     */
    static NetworkInfoParam param(int count, int sotimeout, int waittime) {
        return new NetworkInfoParam.Builder().ips(new ArrayList<>(List.of("127.0.0.1"))).count(count).size(32)
                .sotimeout(sotimeout).waittime(waittime).duration(500).localSessionId("session-1").build();
    }

    /**
     * Only delay lists are queued; bandwidth answers are dropped.
     */
    static NetworkInfoCallback delayCallback(BlockingQueue<ArrayList<NetworkInfo>> answers) {
        return new NetworkInfoCallback() {
            @Override
            public void notifyBandwidth(String json) {
            }

            @Override
            public void notifyDelayInfo(ArrayList<NetworkInfo> list) {
                answers.add(list);
            }
        };
    }

    /**
     * The localTaskApi request for an upload of the given log file; the path is put into the JSON
     * as it stands.
     */
    static String tapdRequest(String logPath) {
        return "{\"type\":\"tapd\",\"cmd\":\"uploadFile\",\"name\":\"tapd\",\"param\":{\"apkVersion\":\"1.0\",\"resVersion\":\"1\","
                + "\"pipelineName\":\"p\",\"buildID\":\"7\",\"testerName\":\"t\",\"testerAccount\":\"a\",\"openID\":\"openid-test\","
                + "\"logPath\":[\"" + logPath + "\"]}}";
    }

    /**
     * Collects the event_name of each /task/report_data body as a set, so duplicates collapse and
     * order is lost. A body that is not JSON is kept whole so it shows in a failed assertion.
     */
    private static Set<String> reportedEvents() {
        Set<String> events = new HashSet<>();
        for (StubServer.Request r : TgpaTestEnv.stub.requests()) {
            if (r.path.equals("/task/report_data")) {
                try {
                    events.add(new JSONObject(r.body).optString("event_name"));
                } catch (Exception e) {
                    events.add(r.body);
                }
            }
        }
        return events;
    }

    /** The fields of an event as the mgpa Reporter posted it to the stub server. */
    private static String reported(String event) throws Exception {
        // Waits up to 5 seconds; an event never posted yields an empty string, so contains checks
        // on it fail.
        TgpaTestEnv.await(() -> !reportedBody(event).isEmpty(), 5000);
        return reportedBody(event);
    }

    private static String reportedBody(String event) {
        for (StubServer.Request r : TgpaTestEnv.stub.requests()) {
            // Matches on the event name within the body text and returns the first such body.
            if (r.path.equals("/report/event") && r.body.contains("\"event\":\"" + event + "\"")) {
                return r.body;
            }
        }
        return "";
    }

    private static boolean taskThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Looks through every thread in the JVM for a live one with this name.
            if (t.getName().equals("tranceiverTask") && t.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
