/*
 * Runs AndroidGallery's image pick end to end without a device. OpenGallery starts
 * PickerProxyActivity from the game activity, the proxy starts an ACTION_PICK for result, and the
 * test hands a result back to it. On success the picked content is copied to the requested file
 * and the callback receives a JSON string with the path and result 0; on cancel the result is -1.
 * setUp must register the main context and the callback before each pick.
 */
package com.rallaria.pandora.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidGalleryTest {
    /**
     * Built per test instance, so each test gets a fresh activity whose cache directory holds the
     * output file.
     */
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> results = new ArrayList<>();
    /**
     * Full destination path passed to OpenGallery; the success JSON must echo exactly this path.
     */
    private final String picked = new File(game.getCacheDir(), "picked.jpg").getPath();

    @Before
    public void setUp() {
        AndroidGallery.SetMainContext(game);
        AndroidGallery.SetCallbackListener(results::add);
    }

    @Test
    public void openGalleryStartsThePickerAndThePickedImagesPathComesBack() throws Exception {
        Uri image = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7");
        // Registering the stream lets the resolver open this content URI; its four bytes are what
        // must end up in the picked file.
        shadowOf(game.getContentResolver()).registerInputStream(image, new ByteArrayInputStream("jpeg".getBytes()));

        PickerProxyActivity picker = openPicker();
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ImageCropper.ALBUM_REQUEST_CODE, pick.requestCode);
        // RESULT_OK with the image URI as data is the answer the picker gives for a chosen image.
        deliver(picker, pick, Activity.RESULT_OK, new Intent().setData(image));

        // The whole JSON string is compared, so the spacing and field order of the callback's
        // answer must stay exactly as written.
        assertEquals("{ \"path\":\"" + picked + "\", \"result\":\"0\", \"originalPath\":\"\" }", results.get(0));
        assertEquals("jpeg", new String(Files.readAllBytes(new File(picked).toPath())));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void cancelledPickAnswersWithAFailure() {
        PickerProxyActivity picker = openPicker();
        deliver(picker, shadowOf(picker).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
        // Only result -1 is checked, since a cancelled pick yields no path to compare.
        assertTrue(results.get(0).contains("\"result\":\"-1\""));
    }

    private PickerProxyActivity openPicker() {
        // The file name and full path given here must match picked, because the success answer
        // reports that path.
        AndroidGallery.OpenGallery("cb", 300, 300, 0, "picked.jpg", picked, false, false);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PickerProxyActivity.class.getName(), started.getComponent().getClassName());
        // The proxy is built from the exact Intent the game started, so any extras OpenGallery put
        // there reach it.
        return Robolectric.buildActivity(PickerProxyActivity.class, started).setup().get();
    }

    private static void deliver(PickerProxyActivity picker, ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        // Catching only UnsatisfiedLinkError lets the test check the Java-side effects that happen
        // before the native call, while any other error still fails the test.
        try {
            shadowOf(picker).receiveResult(request.intent, resultCode, data);
        } catch (UnsatisfiedLinkError hostNative) {
            // the result goes on to the game's native library, which is not loaded here
        }
    }
}
