/*
 * Shared setup for the IMSDK tests. It starts the SDK's Play Games init provider and then the game
 * activity, and can first point the IMSDK_SERVER_URL manifest meta-data at a StubServer that
 * answers from canned replies. Tests then poll the requests that server received. The meta-data is
 * written before the provider and activity start.
 */
package com.tencent.imsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.tencent.imsdk.android.extend.google.IMSDKPlayGamesInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.StubServer;

/**
 * Android's part for the SDK as at the start, with the IMSDK server setting pointed at the stub server.
 * Only tests in Robolectric's default sandbox start the stub server: a test class with shadows of its own
 * runs in another sandbox, whose copy of StubServer could not bind the same port.
 */
public final class ImsdkTestSupport {

    /** The stub server answers as the IMSDK server, then the SDK's provider and the game's activity start. */
    public static Activity startGame() throws Exception {
        // awaitRequest calls start() again to read requests, so it relies on start() reaching this
        // same running server.
        StubServer stub = StubServer.start();
        stub.setReplies(new File(ImsdkTestSupport.class.getResource("/imsdk/replies").toURI()));
        // Without this, requests from earlier tests could satisfy awaitRequest, which searches the
        // whole list.
        stub.clearRequests();
        // The URL carries the stub's port, so calls the SDK makes to its IMSDK server go to the
        // stub server in this JVM.
        setMetaData("IMSDK_SERVER_URL", "https://imsdk.service.example:" + stub.port() + "/");
        return startGameWithoutServer();
    }

    /** The SDK's provider at process start, then the game's activity. */
    public static Activity startGameWithoutServer() {
        Robolectric.setupContentProvider(IMSDKPlayGamesInitProvider.class,
                "com.alletia.cyriren.imsdkplaygamesinitprovider");
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    public static void setMetaData(String key, Object value) {
        Application app = RuntimeEnvironment.getApplication();
        // The metaData Bundle of the package manager's own package info is changed in place, so
        // later reads of the application's meta-data see the new value.
        android.os.Bundle meta = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // Booleans are stored as booleans so that boolean reads of the key work; every other
        // value, including the URL with its port, is stored as a string.
        if (value instanceof Boolean) {
            meta.putBoolean(key, (Boolean) value);
        } else {
            meta.putString(key, String.valueOf(value));
        }
    }

    /** The first request the stub server got on path whose body holds text, waiting up to 10 s. */
    public static StubServer.Request awaitRequest(String path, String text) throws Exception {
        // 100 passes with a 100 ms sleep between them give the 10 s limit, and the list is read
        // again on each pass because requests can arrive after this call begins.
        for (int i = 0; i < 100; i++) {
            for (StubServer.Request r : StubServer.start().requests()) {
                // A match needs the exact path and the text anywhere in the body, and the first
                // match in arrival order wins.
                if (r.path.equals(path) && r.body.contains(text)) {
                    return r;
                }
            }
            Thread.sleep(100);
        }
        // The message lists every request seen, so a failure shows what did arrive.
        throw new AssertionError("no request " + path + " with " + text + " in " + StubServer.start().requests());
    }

    public static void idleMain() {
        // Runs everything posted to the main looper, so SDK answers delivered there reach the
        // test's listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
