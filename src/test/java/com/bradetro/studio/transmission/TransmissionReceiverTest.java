/*
 * Checks the copying of files received into the Download folder. An OBB file named for the app's
 * version and package is copied once into the OBB folder, with its transport suffix removed. Pak
 * files named in a list file are copied into a target folder, and entries pointing outside
 * Download are skipped. Results come through FileProcessingCallback and are collected in results
 * as success/total strings or error messages; awaitResults polls that list while running the main
 * looper.
 */
package com.bradetro.studio.transmission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransmissionReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    private final List<String> results = new ArrayList<>();
    /**
     * Successes are recorded as "success/total", e.g. 1/1, so one list shows both kinds of outcome
     * in the order they came.
     */
    private final TransmissionReceiver.FileProcessingCallback callback = new TransmissionReceiver.FileProcessingCallback() {
        @Override
        public void onSuccess(int successCount, int totalCount) {
            results.add(successCount + "/" + totalCount);
        }

        @Override
        public void onError(String errorMessage) {
            results.add(errorMessage);
        }
    };

    @Test
    public void obbFileIsCopiedFromDownloadToTheObbFolderOnce() throws Exception {
        // The expected name follows main.<versionCode>.<package>.obb, built from the same values
        // the receiver can read.
        String obb = "main." + TransmissionData.getAppVersionCode(app) + "." + app.getPackageName() + ".obb";
        byte[] content = "obb data".getBytes();
        ShadowEnvironment.addExternalDir("external"); // the device's shared storage, where the OBB folder is
        // The copy in Download carries an extra .gsst suffix that is absent at the destination.
        write(new File(download, obb + ".gsst"), content);

        TransmissionReceiver.handleReceivedObbFile(app, callback);
        awaitResults(1);
        assertEquals("1/1", results.get(0));
        assertArrayEquals(content, Files.readAllBytes(new File(app.getObbDir(), obb).toPath()));

        // already copied: skipped
        TransmissionReceiver.handleReceivedObbFile(app, callback);
        // A second run finds the file already in place and reports 0 of 0. It is read without
        // waiting, so this answer is already in results when the call returns.
        assertEquals("0/0", results.get(1));
    }

    @Test
    public void pakFilesNamedInTheListAreCopiedAndPathsOutsideDownloadIgnored() throws Exception {
        write(new File(download, "PufferFileList.json.png"),
                "{\"version_mapping\":{\"a\":\"p1\",\"b\":\"../outside\",\"c\":\"missing\"}}".getBytes());
        write(new File(download, "p1.pak.png"), "pak".getBytes());
        // This file does exist, one level above Download, so only the path check keeps it from
        // being copied.
        write(new File(download.getParentFile(), "outside.pak.png"), "no".getBytes());
        File target = new File(app.getFilesDir(), "paks");

        TransmissionReceiver.handleReceivedPakFiles(app, null, target.getPath(), callback);
        awaitResults(1);

        // 2/2 counts the list file and p1; the outside and missing entries are not in the total.
        assertEquals("2/2", results.get(0));
        assertEquals("pak", new String(Files.readAllBytes(new File(target, "p1.pak").toPath())));
        // The list itself is copied too, again without its .png suffix.
        assertEquals(true, new File(target, "PufferFileList.json").exists());
        assertFalse(new File(target, "outside.pak").exists());
    }

    private static void write(File file, byte[] content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private void awaitResults(int count) throws InterruptedException {
        // Waits up to 500 x 10 ms = 5 s, idling the main looper each round so that callbacks
        // posted there run. It returns early once count results are in and does not fail on
        // timeout, leaving that to the asserts.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
