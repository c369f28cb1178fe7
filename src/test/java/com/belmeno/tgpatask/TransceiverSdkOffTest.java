/*
 * Runs the SDK with a cloud control file that switches it off, and checks that every entry point
 * then refuses. Start, the local monitor and a qos local task each return or answer a refusal
 * code, and no task thread may be left running. setUp writes the file before the manager is first
 * used in this sandbox. A second test checks that initByXid keeps the xid and the context even
 * when no URL is given.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.belmeno.tgpatask.transceivertool.util.FileUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The SDK loads its cloud control once per process; this class runs in a sandbox of its own (its
 * own instrumentation config) whose cloud control, the local TGPA/.tgpacloud file, switches the
 * SDK off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belmeno.tgpatask.transceivertool.constant")
public class TransceiverSdkOffTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The JSON sets sdk to false while leaving task, qos and localMonitor on, so the test
        // isolates the sdk switch.
        FileUtil.saveFile(FileUtil.getExFileDir(context) + "/TGPA/.tgpacloud",
                "{\"sdk\":false,\"task\":true,\"qos\":true,\"localMonitor\":true,\"delayStartTime\":0,\"releaseTaskFuncList\":[\"ping\"]}");
    }

    @Test
    public void withTheSdkSwitchedOffNothingRuns() throws Exception {
        TransceiverManager tm = TransceiverManager.getInstance();
        tm.init("openid-off", "https://api.service.example", context);
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);

        // start refuses with -1. The monitor below refuses with 1004 as its return value, and the
        // local task gives the same 1004 inside its JSON answer.
        assertEquals(-1, tm.start());
        assertEquals(1004, tm.startLocalMonitor("127.0.0.1", "native", answers::add));
        tm.localTaskApi("{\"type\":\"qos\",\"cmd\":\"startQos\",\"name\":\"qos\",\"param\":{\"ip\":\"127.0.0.1\"}}", answers::add);
        assertEquals("1004", new JSONObject(answers.poll(1, TimeUnit.SECONDS)).getJSONObject("localTaskApi").getString("code"));
        // Scans every thread in the JVM; a living thread named tranceiverTask would mean a task
        // loop began despite the switch.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertFalse(t.getName().equals("tranceiverTask") && t.isAlive());
        }
    }

    @Test
    public void initByXidWithoutUrlStillInits() {
        TransceiverManager tm = TransceiverManager.getInstance();
        String xid = "0123456789abcdef0123456789abcdef";

        // A null URL must not stop init. The xid is read back from the public field, and the
        // context must be the very same instance.
        tm.initByXid(xid, null, context);

        assertEquals(xid, tm.xid);
        assertSame(context, tm.getAppContext());
    }
}
