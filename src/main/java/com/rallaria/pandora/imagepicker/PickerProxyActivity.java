/*
 * Sits between the system picker and AndroidGallery. onCreate asks ImageCropper to launch the
 * album, and onActivityResult routes each result by request code. For a video, it queries the
 * path, duration, size and id. For an image, it either sends it on to the crop screen, which
 * reports back to this activity, or copies it to ImageCropper.imagePath. Each final result
 * finishes the activity before firing the AndroidGallery callback.
 */
package com.rallaria.pandora.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The screen AndroidGallery starts: it opens the system picker (and the crop screen when asked),
 * writes the chosen image to ImageCropper.imagePath, and hands the result back through
 * AndroidGallery's fire callbacks.
 */
public class PickerProxyActivity extends Activity
{
	private static String Tag = "ue pandora picker";
	private static final int RESULT_FAILED = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ImageCropper.requestAlbum(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = data != null ? data.getData() : null;
		// A crop result may come without a data URI, since its output goes to a known location;
		// every other request needs one. A cancelled request fails at once.
		if (resultCode != RESULT_OK || (uri == null && requestCode != ImageCropper.CROP_REQUEST_CODE))
		{
			fireFailed(requestCode);
			return;
		}
		if (requestCode == ImageCropper.VIDEO_ALBUM_REQUEST_CODE)
		{
			pickedVideo(uri);
		}
		else if (requestCode == ImageCropper.CROP_REQUEST_CODE)
		{
			// Below R the crop screen wrote straight to imagePath (file:// output).
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !copy(ImageCropper.outputUri, ImageCropper.imagePath))
				fireFailed(requestCode);
			else
				fireImage(0);
		}
		else if (requestCode == ImageCropper.ALBUM_REQUEST_CODE_FILTER_GIF && "image/gif".equals(getContentResolver().getType(uri)))
		{
			// Under ALBUM_REQUEST_CODE_FILTER_GIF a GIF is refused and reported as a failure.
			fireFailed(requestCode);
		}
		else
		{
			// The original file path is read from the DATA column only when needed. It is empty
			// when the query finds nothing or fails.
			ImageCropper.orgImagePath = AndroidGallery.needOriginalImage ? queryString(uri, MediaStore.MediaColumns.DATA) : "";
			// Cropping hands the image to the crop screen and returns without firing a callback;
			// the result comes back later as CROP_REQUEST_CODE.
			if (AndroidGallery.isOutputImageCutted)
				ImageCropper.requestCrop(this, uri, AndroidGallery.outputImageWidth, AndroidGallery.outputImageHeight);
			else if (copy(uri, ImageCropper.imagePath))
				fireImage(0);
			else
				fireFailed(requestCode);
		}
	}

	private void pickedVideo(Uri uri)
	{
		String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH,
				MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media._ID };
		try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null))
		{
			if (cursor != null && cursor.moveToFirst())
			{
				finish();
				// The column indexes follow the projection: path, duration, width, height, then
				// the id read as a string.
				AndroidGallery.PickVideoFireCallback(0, cursor.getString(0), cursor.getLong(1), cursor.getInt(2), cursor.getInt(3),
						cursor.getString(4), uri.toString());
				return;
			}
		}
		catch (Exception e)
		{
			Log.e(Tag, "pickedVideo failed: " + e);
		}
		// Reached when the cursor is null or empty, or when the query throws.
		fireFailed(ImageCropper.VIDEO_ALBUM_REQUEST_CODE);
	}

	private void fireImage(int result)
	{
		finish();
		AndroidGallery.OpenGalleryFireCallback(result, ImageCropper.imagePath, ImageCropper.orgImagePath);
	}

	private void fireFailed(int requestCode)
	{
		if (requestCode == ImageCropper.VIDEO_ALBUM_REQUEST_CODE)
		{
			finish();
			// A failed video pick reports empty strings and zeros in place of every value.
			AndroidGallery.PickVideoFireCallback(RESULT_FAILED, "", 0, 0, 0, "", "");
		}
		else
		{
			fireImage(RESULT_FAILED);
		}
	}

	private String queryString(Uri uri, String column)
	{
		try (Cursor cursor = getContentResolver().query(uri, new String[] { column }, null, null, null))
		{
			// A null cursor, an empty cursor and a query error all give an empty string, never
			// null.
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : "";
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private boolean copy(Uri from, String toPath)
	{
		if (from == null || toPath == null)
			return false;
		try (InputStream in = getContentResolver().openInputStream(from); OutputStream out = new FileOutputStream(toPath))
		{
			// Copies in 8 KB chunks; read returns -1 at the end of the stream, which ends the
			// loop.
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0)
				out.write(buffer, 0, length);
			return true;
		}
		catch (Exception e)
		{
			Log.e(Tag, "copy failed: " + e);
			return false;
		}
	}
}
