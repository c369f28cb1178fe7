/*
 * Tests AlbumUtil.fetchAlbumImageInfo against images registered in TestMediaStore. Each test
 * writes real PNG files under the public pictures directory, adds them to the media store with a
 * MIME type and stored size, then fetches into a thumbnail folder under the cache directory. The
 * first test checks ordering, the exclusion of rows without a stored size, and the thumbnail
 * files. The second checks that images sharing a file name in different folders still get distinct
 * thumbnail paths.
 */
package com.bradetro.studio.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;

import com.bradetro.studio.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumUtilTest {

    @Test
    public void fetchReturnsTheAlbumsImagesNewestFirstWithThumbnailsWritten() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestMediaStore.install();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        TestMediaStore.addImage(image(new File(pictures, "a.png"), 400, 300), "image/png", 400, 300);
        TestMediaStore.addImage(image(new File(pictures, "b.png"), 200, 200), "image/png", 200, 200);
        // a row with no stored size is left out
        TestMediaStore.addImage(image(new File(pictures, "c.png"), 50, 50), "image/png", 0, 0);
        File thumbs = new File(app.getCacheDir(), "thumbs");
        thumbs.mkdirs();

        // The options JSON sets overrideThumb to true here and to false in the next test, and both
        // expect a thumbnail path for each image.
        List<AlbumImageInfoResultObject> images =
                AlbumUtil.fetchAlbumImageInfo(app, 0, 10, 100, 100, thumbs.getPath(), "{\"overrideThumb\":true}");

        // Only a.png and b.png come back, because c.png was registered with width and height 0.
        assertEquals(2, images.size());
        // b.png was added after a.png and comes first, which is the newest-first order.
        assertEquals("b.png", images.get(0).name);
        assertEquals(new File(pictures, "a.png").getPath(), images.get(1).path);
        for (AlbumImageInfoResultObject image : images) {
            // The thumbnail name is the image id, an underscore and the file name, so the
            // non-empty file check proves a thumbnail was actually written.
            assertEquals(new File(thumbs, image.id + "_" + image.name).getPath(), image.thumbnailPath);
            assertTrue(new File(image.thumbnailPath).length() > 0);
        }
    }

    @Test
    public void imagesSharingANameInTwoFoldersGetTheirOwnThumbnails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestMediaStore.install();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File other = new File(pictures, "other");
        other.mkdirs();
        TestMediaStore.addImage(image(new File(pictures, "same.png"), 400, 100), "image/png", 400, 100);
        TestMediaStore.addImage(image(new File(other, "same.png"), 100, 400), "image/png", 100, 400);
        File thumbs = new File(app.getCacheDir(), "thumbs");
        thumbs.mkdirs();

        List<AlbumImageInfoResultObject> images =
                AlbumUtil.fetchAlbumImageInfo(app, 0, 10, 100, 100, thumbs.getPath(), "{\"overrideThumb\":false}");

        assertEquals(2, images.size());
        // The id prefix is what keeps the two "same.png" thumbnails apart.
        assertNotEquals(images.get(0).thumbnailPath, images.get(1).thumbnailPath);
    }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a PNG, where the quality of 100 has no
     * effect because PNG is lossless. The path is returned so it can go straight into
     * TestMediaStore.addImage.
     */
    private static String image(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
