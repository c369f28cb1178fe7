/*
 * Shared static state for the tgpatask tests. start opens a new StubServer each time but copies
 * the reply tree from resources only once per process. reply can therefore add replies, such as
 * ones naming the stub's port, without touching the resources. init calls start, sets
 * mgpa.server.url, calls TransceiverManager's init and waits for the SDK to be available. await
 * and request let tests poll for, and find, the calls the stub received.
 */
package com.belmeno.tgpatask;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.StubServer;

/**
 * The stub server answering from a copy of src/test/resources/tgpatask/replies (tests add replies
 * that name the port), and the game's init. The SDK loads its cloud control once per process, so
 * the first init keeps the cloud-control request it made.
 */
final class TgpaTestEnv {
    /**
     * Replaced by every start, whose clearRequests also leaves only the current test's requests.
     */
    static StubServer stub;
    /**
     * Null until the first start; after that the same copied tree serves every stub.
     */
    static File replies;
    static StubServer.Request cloudRequest;

    private TgpaTestEnv() {
    }

    static synchronized StubServer start() throws Exception {
        stub = StubServer.start();
        if (replies == null) {
            Path from = Paths.get(TgpaTestEnv.class.getResource("/tgpatask/replies").toURI());
            Path to = Files.createTempDirectory("tgpatask-replies");
            try (Stream<Path> files = Files.walk(from)) {
                // Files.walk lists a directory before its contents, so each directory exists
                // before files are copied into it.
                for (Path p : (Iterable<Path>) files::iterator) {
                    // Resolving the relative part as a string lets a path from the resources' file
                    // system join the temp directory.
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target);
                    }
                }
            }
            replies = to.toFile();
        }
        stub.setReplies(replies);
        stub.clearRequests();
        return stub;
    }

    static String url() {
        return "https://localhost:" + stub.port();
    }

    static void reply(String path, String content) throws Exception {
        File file = new File(replies, path);
        // Creates any folders the path needs; an existing reply file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The game's init with the stub server's URL; waits for the cloud control the first time. */
    static TransceiverManager init(Context context) throws Exception {
        start();
        System.setProperty("mgpa.server.url", url());
        TransceiverManager tm = TransceiverManager.getInstance();
        tm.init("openid-test", url(), context);
        // On a timeout await just returns, so a failed init shows up in the tests' own assertions.
        await(() -> tm.getControlConfig().getSDKAvailable(), 10000);
        // Set once; if several requests match, the last one in the list is kept.
        if (cloudRequest == null) {
            for (StubServer.Request r : stub.requests()) {
                if (r.path.equals("/cloudctrl/cloud_ctrl")) {
                    cloudRequest = r;
                }
            }
        }
        return tm;
    }

    static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 20 ms and returns quietly when time runs out; it reports nothing, so callers
        // assert afterwards.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * Robolectric's SystemClock.sleep only moves its fake clock. For the current test, a sleep on
     * any other thread than the test's also waits that long, as the SDK's worker threads do on a
     * device.
     */
    static void realSleepOffTestThread() throws Exception {
        final Thread testThread = Thread.currentThread();
        Class<?> clock = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock");
        Class<?> listenerType = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock$Listener");
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                (proxy, method, args) -> {
                    // The clock passes the Duration it moved by; off the test thread the listener
                    // sleeps that long in real time.
                    if (method.getName().equals("onClockAdvanced") && Thread.currentThread() != testThread) {
                        Thread.sleep(((Duration) args[0]).toMillis());
                    }
                    // equals and hashCode are answered by identity; every other method,
                    // onClockAdvanced included, returns null.
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null;
                });
        Method add = clock.getDeclaredMethod("addListener", listenerType);
        add.setAccessible(true);
        // addListener is static and not public, hence the null receiver and setAccessible.
        add.invoke(null, listener);
    }

    /**
     * The first recorded request with that path, or null if none arrived.
     */
    static StubServer.Request request(String path) {
        for (StubServer.Request r : stub.requests()) {
            if (r.path.equals(path)) {
                return r;
            }
        }
        return null;
    }
}
