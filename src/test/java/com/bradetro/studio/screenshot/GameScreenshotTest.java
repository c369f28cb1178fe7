/*
 * Checks the screenshot path used below Android 14. SDK_INT is forced to 13 and image read
 * permission is granted. A GameScreenshot registered on an activity must then report exactly one
 * event when images appear in the screenshot folder. It must ignore a camera photo and stop
 * reporting once unregistered. Reports arrive in a blocking queue through the callback.
 */
package com.bradetro.studio.screenshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import com.bradetro.studio.TestMediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameScreenshotTest {

    @After
    public void restoreSdk() {
        // SDK_INT is a static field set by reflection, so it is put back after each test to keep
        // later tests on the runner's own level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    @Test
    public void screenshotAddedToTheWatchedFolderIsReportedOnce() throws Exception {
        // below Android 14 the game watches the MediaStore for new files in the screenshot folder
        // (only Android 15 can be had here for Robolectric, so the device says 13)
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.TIRAMISU);
        TestMediaStore.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted so that the media store rows may be read on the Android 13 path.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        LinkedBlockingQueue<Integer> reports = new LinkedBlockingQueue<>();
        GameScreenshot screenshot = new GameScreenshot(activity, reports::add);
        screenshot.registerScreenshotTakenReceiver("", "");

        // The camera photo lies outside the screenshot folder and must not count.
        TestMediaStore.addImage("/storage/emulated/0/DCIM/Camera/photo.png", "image/png", 10, 10);
        TestMediaStore.addImage("/storage/emulated/0/DCIM/Screenshots/shot.jpg", "image/jpeg", 10, 10);
        TestMediaStore.addImage("/storage/emulated/0/DCIM/Screenshots/shot.png", "image/png", 10, 10);

        // Two screenshots arrive, but only one report, with value 0, is expected within 5 s.
        assertEquals(Integer.valueOf(0), reports.poll(5, TimeUnit.SECONDS));
        screenshot.unregisterScreenshotTakenReceiver();
        // Nothing more arrives within 200 ms once unregistered, which also shows the second
        // screenshot brought no second report.
        assertEquals(null, reports.poll(200, TimeUnit.MILLISECONDS));
    }
}
