/*
 * Builds the system intents for the picker flow: requestAlbum opens a gallery pick whose request
 * code depends on AndroidGallery.pickType, and requestCrop sends a chosen image to a crop activity
 * whose output goes to outputUri. Both report results only through the activity passed in, via
 * startActivityForResult with the request codes declared here. imagePath is shared with
 * AndroidGallery, which sets it from the caller before the picker opens, and clearImageCache
 * deletes any file left at that path. Exceptions inside these methods are caught and logged rather
 * than thrown.
 */
package com.rallaria.pandora.imagepicker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class ImageCropper {
    private static String Tag = "ue pandora picker";

    // 使用照相机拍照获取图片的 RequesCode
    public static final int CAMERA_FRONT_REQUEST_CODE = 1;
    // 使用相册中的图片的 RequesCode
    public static final int PHOTO_LIB_REQUEST_CODE = 0;
    public static final int PHOTO_LIB_REQUEST_CODE_FILTER_GIF = 5;
    public static final int CAMERA_REAR_REQUEST_CODE = 4;
    public static final int ALBUM_REQUEST_CODE = 2;
    public static final int VIDEO_ALBUM_REQUEST_CODE = 3;
    public static final int ALBUM_REQUEST_CODE_FILTER_GIF = 6;
    // 裁剪后的 requestCode
    public static final int CROP_REQUEST_CODE = 99;
    public static final String VIDEO_MP4 = "video/mp4";

    private static final java.lang.String TEMP_PHOTO_FILE = "/pandora_temp_0001.jpg";

    public static final String IMAGE_UNSPECIFIED = "image/*";
    public static String imagePath;
	public static String orgImagePath = "";
    /**
     * Crop destination from the last requestCrop call; it is null until then, and on Android R or
     * later it is null if the MediaStore insert returns null.
     */
    public static Uri outputUri;
	
	public static boolean useCompatibleMode = false;
	
	public static void clearImageCache()
    {
        //Clear cache when we do anything
        String tmpPath = imagePath;
        // A null or empty path falls back to a fixed jpg in the app's external cache directory; a
        // path supplied through AndroidGallery.OpenGallery is kept as is.
        if (tmpPath == null || tmpPath.equals(""))
        {
            if (AndroidGallery.s_mainActive != null)
            {
                try
                {
                    imagePath = AndroidGallery.s_mainActive.getExternalCacheDir().getPath() + TEMP_PHOTO_FILE;
                }
                catch(Exception ex)
                {
                    Log.d(Tag, ex.toString());
                }
            }
        }
        // If imagePath is still null here, new File throws and the exception is only logged.
        try
        {
            File fold = new File(imagePath);
            if (fold.exists())
            {
                fold.delete();
            }
        }
        catch(Exception ex)
        {
            Log.d(Tag, ex.toString());
        }
    }

	public static void requestCamera(Activity act)
	{
	    Log.d(Tag, "相机功能已废弃");
	}
	
    public static void requestAlbum(Activity act)
    {
        // Runs first so a leftover file at imagePath is removed before a new pick.
        clearImageCache();

        try
        {
            // 打开手机中的相册
            Intent innerIntent = new Intent("android.intent.action.PICK", null);

            // Type 3 picks mp4 video with code 3; types 5 and 6 use code 6; every other type, 0
            // included, uses code 2. Types 5 and 6 send the same image intent as the default, and
            // only the request code differs.
            if (AndroidGallery.pickType == 3)
            {
                innerIntent.setType(VIDEO_MP4);
                innerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                act.startActivityForResult(innerIntent, VIDEO_ALBUM_REQUEST_CODE);
            }
            else if(AndroidGallery.pickType == 5 || AndroidGallery.pickType == 6)
            {
                innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                act.startActivityForResult(innerIntent, ALBUM_REQUEST_CODE_FILTER_GIF);
            }
            else
            {
                innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                act.startActivityForResult(innerIntent, ALBUM_REQUEST_CODE);
            }
        }
        catch (Exception e)
        {
            Log.d("requestAlbum failed:", e.toString());
        }
    }
    
    public static void requestCrop(Activity act, Uri uri, int outputX, int outputY)
    {
        try
        {
            // 选择之后最后返回 Uri
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            {
                outputUri = Uri.parse("file:///" + imagePath);
            }
            else
            {
                // The name uses whole seconds, so at 12345678 ms it becomes crop_picture_12345.
                String image_name = "crop_picture_" + System.currentTimeMillis()/1000;
                ContentValues values=new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, image_name);
                values.put(MediaStore.MediaColumns.TITLE, image_name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                outputUri = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            
            //发起裁剪请求
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            if( outputX == outputY )
            {
                // Square output uses a near-square aspect ratio
                intent.putExtra("aspectX", 999);
                intent.putExtra("aspectY", 1000);
            }
            else
            {
                // Other sizes use the requested width and height directly as the ratio, so 600x300
                // gives 2:1.
                intent.putExtra("aspectX", outputX);
                intent.putExtra("aspectY", outputY);
            }
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
            // With return-data false the cropped image is written to EXTRA_OUTPUT instead of being
            // returned in the result intent.
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            act.startActivityForResult(intent, CROP_REQUEST_CODE);
        }
        catch (Exception e)
        {
            Log.d(Tag, "requestAlbum failed: " + e.toString());
        }
    }
}
