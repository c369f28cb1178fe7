/*
 * Exercises BgPreDownloadHelper against a StubServer. Cloud config is loaded through
 * ConfigProvider, the helper fetches its task list, and string commands start or stop downloading
 * into SdkUtil's pre-download directory. Progress arrives as notification strings on the
 * CallbackDispatcher callback. onProgress parses these into the progress queue, where
 * awaitProgress waits for a given value. The clean tests write files with set modification times
 * and check which ones cleanFilesBySpace and cleanFiles remove.
 */
package com.belmeno.mgpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.download.BgPreDownloadHelper;
import com.belmeno.mgpa.gradish.CallbackDispatcher;
import com.belmeno.mgpa.gradish.ConfigProvider;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.SdkUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubserver.StubServer;

/** The game's pre-download calls: cloud config, then start / stop / clean. */
@RunWith(RobolectricTestRunner.class)
public class BgPreDownloadTest {
    /**
     * Every progress value in arrival order, added on whichever thread notifies and read by
     * awaitProgress.
     */
    private final BlockingQueue<Integer> progress = new LinkedBlockingQueue<>();
    private StubServer server;
    private BgPreDownloadHelper helper;

    @Before
    public void setUp() throws Exception {
        AppUtil.init(RuntimeEnvironment.getApplication());
        server = StubServer.start();
        server.setReplies(new File(getClass().getResource("/mgpa/replies").toURI()));
        server.clearRequests();
        // Points the SDK at the stub server, before the config is loaded and the helper prepared.
        System.setProperty("mgpa.server.url", "https://localhost:" + server.port());
        ConfigProvider.load(new String(Files.readAllBytes(
                new File(getClass().getResource("/mgpa/cloud_config.json").toURI()).toPath()), StandardCharsets.UTF_8));
        helper = BgPreDownloadHelper.getInstance();
        helper.preProcess();
    }

    /**
     * The game consumer runs before the value is queued, so a test can send a command from inside
     * the callback, as the stop test does.
     */
    private void onProgress(Consumer<Integer> game) {
        CallbackDispatcher.getInstance().setCallback(new CallbackDispatcher.GameCallback() {
            @Override
            public void onCallback(int key, String value) {
            }

            @Override
            public void onNotification(int key, String value) {
                // A value that is not an integer throws here, inside the dispatcher's call.
                int p = Integer.parseInt(value);
                game.accept(p);
                progress.add(p);
            }
        });
    }

    /**
     * Skips values until the wanted one arrives, with each poll waiting up to 20 seconds. With 10,
     * 55, 100 queued and 100 wanted, it returns 100. On a timeout it returns Integer.MIN_VALUE,
     * which no test expects, so the assertion fails showing that value.
     */
    private int awaitProgress(int wanted) throws InterruptedException {
        Integer p;
        do {
            p = progress.poll(20, TimeUnit.SECONDS);
        } while (p != null && p != wanted);
        return p == null ? Integer.MIN_VALUE : p;
    }

    @Test
    public void startFetchesTheTaskListAndDownloadsThePackage() throws Exception {
        onProgress(p -> { });
        helper.initAndFetchTasks();
        helper.handleStrCommand("start");

        assertEquals(100, awaitProgress(100));
        File pkg = new File(SdkUtil.getPreDownloadDir(), "pkg1.pak");
        assertEquals(20000, pkg.length());
        String paths = server.requests().toString();
        assertTrue(paths, paths.contains("/task/pd_pkg_list") && paths.contains("/pkg/pkg1.pak"));
        assertTrue(helper.getBgPreDownload(), helper.getBgPreDownload().contains("COMPLETE"));
    }

    @Test
    public void stopPausesTheDownload() throws Exception {
        onProgress(p -> {
            if (p >= 0 && p < 100) {
                // Stop goes out on the first progress between 0 and 99, before the download can
                // finish.
                helper.handleStrCommand("stop");
            }
        });
        helper.initAndFetchTasks();
        helper.handleStrCommand("start");

        // After stop the test expects a -1 notification, no package file and a PAUSED state.
        assertEquals(-1, awaitProgress(-1));
        assertFalse(new File(SdkUtil.getPreDownloadDir(), "pkg1.pak").exists());
        assertTrue(helper.getBgPreDownload(), helper.getBgPreDownload().contains("PAUSED"));
    }

    @Test
    public void hotfixFetchesItsOwnTaskListAndDownloads() throws Exception {
        onProgress(p -> { });
        // Replaces the whole config with one that turns on only the hotfix feature.
        ConfigProvider.load("{\"features\":{\"bgPreDownloadHotfix\":true},\"preDownload\":{\"enableNotify\":true}}");
        helper.initAndFetchHotfixTasks();

        assertEquals(100, awaitProgress(100));
        assertTrue(server.requests().toString().contains("/task/pd_pkg_ver_v3"));
        assertEquals(20000, new File(SdkUtil.getPreDownloadDir(), "pkg1.pak").length());
    }

    @Test
    public void commandsAreIgnoredUnlessTheGameControlsDownloads() throws Exception {
        // whoCtrl is tgpa here, so start must not lead to any package request.
        ConfigProvider.load("{\"features\":{\"bgPreDownload\":true},\"preDownload\":{\"whoCtrl\":\"tgpa\",\"enablePreDownload\":true}}");
        helper.initAndFetchTasks();
        helper.handleStrCommand("start");
        // The pause gives a download time to begin; checking at once would pass even if the
        // command were obeyed.
        Thread.sleep(500);

        assertFalse(server.requests().toString().contains("/pkg/"));
    }

    @Test
    public void cleanFilesBySpaceRemovesTheOldestFilesUntilUnderTheLimit() throws Exception {
        File dir = new File(SdkUtil.getPreDownloadDir());
        File[] files = {new File(dir, "a.pak"), new File(dir, "b.pak"), new File(dir, "c.pak")};
        for (int i = 0; i < files.length; i++) {
            Files.write(files[i].toPath(), new byte[1000]);
            files[i].setLastModified(1_000_000L * (i + 1));
        }

        // Three 1000-byte files make 3000 bytes. With a 2500 limit the oldest, a.pak, goes and
        // 2000 remain, so b and c stay.
        helper.cleanFilesBySpace(2500);

        assertFalse(files[0].exists());
        assertTrue(files[1].exists() && files[2].exists());
        // A negative limit removes nothing.
        helper.cleanFilesBySpace(-1);
        assertTrue(files[1].exists() && files[2].exists());
    }

    @Test
    public void cleanFilesRemovesOnlyOverdueFiles() throws Exception {
        File dir = new File(SdkUtil.getPreDownloadDir());
        File old = new File(dir, "old.pak");
        File fresh = new File(dir, "fresh.pak");
        Files.write(old.toPath(), new byte[10]);
        Files.write(fresh.toPath(), new byte[10]);
        // 73 hours old against a 72-hour limit; fresh.pak keeps its current time and stays.
        old.setLastModified(System.currentTimeMillis() - 73 * 3600 * 1000L);

        helper.cleanFiles(72 * 3600 * 1000L);

        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
