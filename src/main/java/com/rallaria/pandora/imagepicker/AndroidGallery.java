/*
 * Static bridge between native code and an Android gallery picker: OpenGallery or PickVideo
 * records the request's settings in static fields and starts PickerProxyActivity, and a later call
 * to OpenGalleryFireCallback or PickVideoFireCallback turns the result into a JSON string and
 * sends it back. SetMainContext must run first, since both launch paths and RefreshAlbum go
 * through s_mainActive. OpenGallery_Callback holds the single pending callback id, and each fire
 * method consumes and clears it, so one request yields at most one reply. The JSON goes to the
 * optional registered listener and to the native side through MessageSendback.
 */
package com.rallaria.pandora.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class AndroidGallery
{
	public static final String LIB_INFO = "version: 3.7.6";
    private static String Tag = "ue pandora picker";
    
    /**
     * Optional; when it is null the fire methods still send the JSON to native code.
     */
    private static AndroidGalleryListener s_Listener;

    /// Record the type parameter
    public static int pickType = 0;
    /// The width of the destination picture
    public static int outputImageWidth = 300;
    /// The height of the destination picture
    public static int outputImageHeight = 300;
    /// Are you editing the image
    public static boolean isOutputImageCutted = true;
    /// Is it returning the original image
	public static boolean needOriginalImage;
	
	
	/**
	 * Pending callback id: set only after a launch passes its checks, and cleared by the first
	 * fire method that reads it.
	 */
	public static String OpenGallery_Callback;
	public static Activity s_mainActive;

	///Function listener
	public static void SetCallbackListener(AndroidGalleryListener listener)
	{
	    s_Listener = listener;
	}
	
	///Set the main active.
	public static void SetMainContext(Activity main)
	{
		s_mainActive = main;
	}
	
	///Whether the image selector is compatible with old version interface logic
	public static void SetUseCompatibleMode(boolean value)
	{
		Log.d(Tag, "SetUseCompatibleMode: " + value);
		ImageCropper.useCompatibleMode = value;
	}

	public static void InitUnityActivity()
	{
	}

	//native method
	public static native void nativePostLiveEvent(int level, int start, int end, String message);
	
	/**
	 * Only delegeteName reaches the native side, posted with level, start and end all zero; the
	 * fire methods pass their JSON in that slot.
	 */
	public static void MessageSendback(String msg, String objectName, String delegeteName) {
		Log.i(Tag, "pandora_send_native_message:" + delegeteName);
		nativePostLiveEvent(0, 0, 0, delegeteName);
	}

	public static void OpenGallery(String getCallback, int width, int height, int type, String fileName, String pickImage, boolean isCrop, boolean needOriginal)
	{
	    Log.d(Tag, "OpenGallery with type[" + type +"]");
	    Log.d(Tag, "newImagePath = "+ pickImage);
		// imagePath and pickType are written before the guards below, so they change even when the
		// request is rejected.
		ImageCropper.imagePath = pickImage;
	    pickType = type;
	    if ((getCallback == null) || getCallback.isEmpty())
        {
        	Log.d(Tag, "NativeGallery: No callback object id given");
        	return;
        }

		Context context = s_mainActive;
		if (context == null)
		{
			Log.d(Tag, "s_mainActive is NULL!");
			return;
		}

		context.getApplicationContext();
		// Output size, crop and original-image flags are stored only once both checks have passed.
		outputImageWidth = width;
		outputImageHeight = height;
		OpenGallery_Callback = getCallback;
		isOutputImageCutted = isCrop;
		needOriginalImage = needOriginal;
		
		Log.d(Tag, "OpenGallery [" + getCallback + "] " + outputImageWidth + "," + outputImageHeight + "," + isOutputImageCutted + "," + needOriginalImage);

		{
			Log.d(Tag, "OpenGallery auth check disabled");
			Intent intent = new Intent(AndroidGallery.s_mainActive, PickerProxyActivity.class);
			try
			{
				AndroidGallery.s_mainActive.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				Log.e(Tag, e.toString());
			}

		}
	}
	
	public static void OpenGalleryFireCallback(int result, String picPath, String originalPath)
	{
	    if (OpenGallery_Callback == null)
	    {
	    	Log.d(Tag, "NativeGallery: ignored invoking Native callback");
	    	return;
	    }

	    // Every value is written as a quoted string; for result 1, picPath /a.jpg and an empty
	    // originalPath this gives { "path":"/a.jpg", "result":"1", "originalPath":"" }.
	    String json = "{ \"path\":\"" + picPath + "\", \"result\":\"" + result + "\", \"originalPath\":\"" + originalPath + "\" }";
	    String objId = OpenGallery_Callback;
	    // Cleared before delivery, so a repeated fire for the same request is logged and ignored.
	    OpenGallery_Callback = null;

	    if (s_Listener != null)
	    	s_Listener.onCallback(json);

	    Log.d(Tag, "NativeGallery: Invoking callback on object : " + objId + " with json = " + json);
		MessageSendback(objId, "CallDelegateFromNative", json);
	}

	public static void PickVideo(String getCallback, int width, int height)
	{
		Log.d(Tag, "OpenGallery with type[3]");

		// Type 3 is the value ImageCropper.requestAlbum checks to launch an mp4 picker instead of
		// an image picker.
		pickType = 3;
		if ((getCallback == null) || getCallback.isEmpty())
		{
			Log.d(Tag, "NativeGallery: No callback object id given");
			return;
		}

		Context context = s_mainActive;
		if (context == null)
		{
			Log.d(Tag, "s_mainActive is NULL!");
			return;
		}

		context.getApplicationContext();
		outputImageWidth = width;
		outputImageHeight = height;
		OpenGallery_Callback = getCallback;

		Log.d(Tag, "PickVideo [" + getCallback + "] " + outputImageWidth + "," + outputImageHeight);

		{
			Intent intent = new Intent(AndroidGallery.s_mainActive, PickerProxyActivity.class);
			try
			{
				AndroidGallery.s_mainActive.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				Log.e(Tag, e.toString());
			}

		}
	}

	public static void PickVideoFireCallback(int result, String videoPath, long duration, int width, int height, String id,
											 String extraPath)
	{
		if (OpenGallery_Callback == null)
		{
			Log.d(Tag, "NativeGallery: ignored invoking Native callback");
			return;
		}

		// duration is written under the size key, id under rotation, and extraPath under uriPath.
		String json = "{ \"path\":\"" + videoPath
				+ "\", \"result\":\"" + result
				+ "\" , \"type\":\"video\""
				+ ", \"size\":\"" + duration
				+ "\", \"rotation\":\"" + id
				+ "\", \"width\":\"" + width
				+ "\", \"height\":\"" + height
				+ "\", \"uriPath\":\"" + extraPath
				+ "\"  }";

		String objId = OpenGallery_Callback;
		OpenGallery_Callback = null;

		if (s_Listener != null)
			s_Listener.onCallback(json);

		Log.d(Tag, "PickVideoFireCallback: " + objId + " with json = " + json);
		MessageSendback(objId, "CallDelegateFromNative", json);
	}
	
	/**
	 * Broadcasts a media-scanner request for the file so it gets indexed; s_mainActive must
	 * already be set.
	 */
	public static void RefreshAlbum(String filePath)
	{
		Context ctx = s_mainActive.getApplicationContext();
		
		File file = new File(filePath);
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(file);  
		mediaScanIntent.setData(contentUri);
		ctx.sendBroadcast(mediaScanIntent);
	}
}
