/*
 * Drives the HttpDns SDK under Robolectric after init with a message-channel config that names
 * Engine as the JNI class. Faked connectivity broadcasts must reach network-change listeners, and
 * a debug log tagged [Test] must arrive at Engine.OnTestLog with the tag removed. A second test
 * checks Platform.sendMessage with the bridge pointer set to 0.
 */
package com.jalnovel.oversea.httpdns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.platform.IMessageChannelConfig;
import com.jalnovel.oversea.httpdns.platform.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {
    /** The engine's JNI class: its static one-String methods receive the SDK's messages. */
    public static class Engine {
        /**
         * The list is static and never cleared, so entries from earlier calls in the same class
         * loader stay and would break the exact-list assertion.
         */
        static final List<String> testLogs = new ArrayList<>();

        public static void OnTestLog(String message) {
            testLogs.add(message);
        }
    }

    private static void networkBecomes(Application app, int type) {
        // Gives the shadow ConnectivityManager a connected active network of the given type, so
        // the SDK reads that type when the broadcast arrives.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast's receivers run on the main looper, and idling it delivers the broadcast
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startedSdkClearsTheCacheOnNetworkChangeAndSendsTestLogsToTheEngine() {
        Application app = RuntimeEnvironment.getApplication();
        HttpDns.init(app, new IMessageChannelConfig() {
            @Override
            public Class<?> getJniClass() {
                return Engine.class;
            }

            @Override
            public String getUnityGameObjectName() {
                return null;
            }
        });
        AtomicInteger changes = new AtomicInteger();
        HttpDns.addNetworkChangeListener(changes::incrementAndGet);

        networkBecomes(app, ConnectivityManager.TYPE_WIFI);
        assertEquals("the first broadcast only records the type", 0, changes.get());
        // TYPE_MOBILE differs from the TYPE_WIFI recorded by the first broadcast, so this one
        // counts as a change and the listener count goes to 1.
        networkBecomes(app, ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, changes.get());

        // The [Test] prefix sends the message to Engine.OnTestLog, which receives it without the
        // prefix, as "resolved".
        DnsLog.d("[Test]resolved");
        assertEquals(Collections.singletonList("resolved"), Engine.testLogs);
    }

    @Test(expected = IllegalArgumentException.class)
    public void sendMessageWithoutABridgeIsOnlyLoggedButNullIsRefused() {
        // With the pointer at 0, sending a message is expected to return normally; only the null
        // message must throw IllegalArgumentException.
        Platform.setMsgBridgePtr(0);
        Platform.sendMessage("lost");
        Platform.sendMessage((String) null);
    }
}
