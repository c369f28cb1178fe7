/*
 * Drives PerformanceAdjuster the way a game would, with the device manufacturer set through
 * ShadowBuild. Before each test, a StubServer is pointed to by the "vmp.server" system property
 * and given reply files, and a GameTuningService named "perfsdkmon" is started with 41. The tests
 * then check which SDK type the adjuster picks, what reaches the monitor or the server, and which
 * strings come back to the game through its GCallBack. Most results arrive on other threads, so
 * they are awaited with waitFor rather than asserted at once.
 */
package com.tencent.vmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.tencent.vmp.report.ReturnCode;
import com.tencent.vmp.sdkproxy.VivoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import devices.GameTuningService;
import stubserver.StubServer;

/**
 * The game's calls into the VMP SDK on a phone of a given maker; the maker's service is the
 * stand-in in stubs/devices, the VMP server the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocalSockets.ShadowLocalSocketImpl.class, LocalSockets.ShadowWaitingSystemClock.class})
public class PerformanceAdjusterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> effects = new ArrayList<>();
    // Each string the SDK sends to the game is recorded here in arrival order.
    private final GCallBack game = effects::add;
    private StubServer server;
    private GameTuningService monitor;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.setReplies(new File(getClass().getResource("/vmp/replies").toURI()));
        server.clearRequests();
        System.setProperty("vmp.server", "https://vmp.service.example:" + server.port());
        // mSdkType is static, so it is reset here to keep one test's choice of SDK from carrying
        // over into the next.
        PerformanceAdjuster.mSdkType = SdkType.UNKOWN;
        // The 41 passed here is the temperature the later getPhoneTemperature checks wait for.
        monitor = GameTuningService.start("perfsdkmon", 41);
    }

    @After
    public void tearDown() throws Exception {
        monitor.close();
    }

    @Test
    public void vivoPhoneReportsToTheMonitorThroughVivoService() throws Exception {
        ShadowBuild.setManufacturer("vivo");
        ServiceController<VivoService> service = Robolectric.buildService(VivoService.class).create();
        // When the adjuster binds VivoService, it receives this created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VivoService.class), service.get().onBind(null));
        PerformanceAdjuster adjuster = new PerformanceAdjuster();

        assertTrue(adjuster.registerCallBack(app, "com.example.game", "open-1", "1.0", "HIGH", game));
        // Running the main looper delivers onServiceConnected, so the reports below reach a bound
        // service rather than the queue.
        shadowOf(Looper.getMainLooper()).idle();
        adjuster.setDataReport("FPS", 58.5f);
        adjuster.setDataReport("effect_level", "2");
        adjuster.notifyGameSceneToSystem(101, 3, 1, "");

        assertEquals("vivo2", adjuster.getSdkType());
        // The FPS value, the effect level and the "HIGH" given at registration each arrive as
        // their own one-entry JSON message, and the scene arrives as one object.
        waitFor(() -> monitor.received().contains("{\"3\":\"58.5\"}") && monitor.received().contains("{\"11\":\"HIGH\"}")
                && monitor.received().contains("{\"6\":\"2\"}")
                && monitor.received().contains("{\"scene\":101,\"scene_type\":3,\"scene_level\":1,\"scene_start\":\"\"}"));
        waitFor(() -> adjuster.getPhoneTemperature() == 41);
        assertTrue(adjuster.unRegisterCallBack());
        service.destroy();
    }

    @Test
    public void closedVivo2LeavesTheOlderVivoPath() throws Exception {
        // With these replies the adjuster falls back to the "vivo" type, and registration still
        // succeeds.
        server.setReplies(new File(getClass().getResource("/vmp/vivo2-closed").toURI()));
        ShadowBuild.setManufacturer("vivo");
        PerformanceAdjuster adjuster = new PerformanceAdjuster();

        assertTrue(adjuster.registerCallBack(app, "com.example.game", "open-1", "1.0", "HIGH", game));

        assertEquals("vivo", adjuster.getSdkType());
        assertEquals(ReturnCode.VMP_SUCCESS.getCode(), adjuster.notifyGameScene(GScene.BATTLE, 1, 2));
        // GScene.BATTLE reaches the monitor as scene 101, with the rule and mode passed through.
        waitFor(() -> monitor.received().contains("{\"scene\":101,\"scene_rule\":1,\"scene_mode\":2}"));
        waitFor(() -> adjuster.getPhoneTemperature() == 41);
        // The monitor's request for "LOW" has to travel back to the game's callback.
        monitor.askEffects("LOW");
        waitFor(() -> effects.contains("LOW"));
    }

    @Test
    public void makerWithoutProxyDropsEveryReport() throws Exception {
        ShadowBuild.setManufacturer("google");
        PerformanceAdjuster adjuster = new PerformanceAdjuster();

        assertTrue(adjuster.registerCallBack(app, "com.example.game", "open-1", "1.0", "HIGH", game));
        adjuster.setDataReport("FPS", 58.5f);
        adjuster.setDataReport("effect_level", "2");
        adjuster.notifyGameSceneToSystem(101, 3, 1, "");

        // Registration succeeds, but scene calls then return the unsupported-SDK code and the
        // temperature reads -1.
        assertEquals(ReturnCode.ERROR_MOBILE_NOT_SUPPORT_SDK.getCode(), adjuster.notifyGameScene(GScene.BATTLE, 1, 2));
        assertEquals(-1, adjuster.getPhoneTemperature());
        // The server still receives a vmp_register report whose result is "2".
        waitFor(() -> server.requests().stream().anyMatch(r -> r.path.equals("/vmp/report")
                && r.body.contains("\"event\":\"vmp_register\"") && r.body.contains("\"result\":\"2\"")));
        assertEquals(0, monitor.received().size());
    }

    @Test
    public void withoutMakerServiceTheSdksOwnStrategiesAskTheGame() throws Exception {
        ShadowBuild.setManufacturer("google");
        PerformanceAdjuster adjuster = new PerformanceAdjuster();
        assertTrue(adjuster.registerCallBack(app, "com.example.game", "open-1", "1.0", "HIGH", game));

        adjuster.setFpsDataReport(20f);
        adjuster.setFpsDataReport(50f);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 460));
        shadowOf(Looper.getMainLooper()).idle();

        // Two FPS reports and one battery broadcast produce exactly these three requests, in this
        // order, and no others.
        assertEquals(Arrays.asList("LOW", "HIGH", "LOW"), effects);
        // EXTRA_TEMPERATURE is in tenths of a degree, so 460 becomes 46.0.
        assertEquals("46.0", adjuster.getBatteryTemperature());
    }

    @Test
    public void noConfigChoosesNoMakerService() throws Exception {
        // This directory does not exist, so the server has no replies to offer and the adjuster
        // keeps the "unknown" type.
        server.setReplies(new File("missing"));
        ShadowBuild.setManufacturer("vivo");
        PerformanceAdjuster adjuster = new PerformanceAdjuster();

        assertTrue(adjuster.registerCallBack(app, "com.example.game", "open-1", "1.0", "HIGH", game));
        adjuster.setDataReport("FPS", 58.5f);

        assertEquals("unknown", adjuster.getSdkType());
        assertEquals(0, monitor.received().size());
    }

    @Test
    public void destroyedVivoServiceLetsGoOfTheMonitor() throws Exception {
        // Creating the service on its own opens one connection to the monitor, and destroying it
        // has to close that connection.
        ServiceController<VivoService> service = Robolectric.buildService(VivoService.class).create();
        waitFor(() -> monitor.connections() == 1);

        service.destroy();

        waitFor(() -> monitor.connections() == 0);
    }

    // Checks the condition once before each time check, then every 50 ms, failing with "timed out"
    // once 10 s have passed. An exception thrown by the condition fails the test straight away.
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
