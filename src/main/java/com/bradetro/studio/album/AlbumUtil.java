/*
 * Pages through the device's MediaStore images, newest first by date added, and writes a resized
 * thumbnail file for each one. fetchAlbumImageInfo reads a cursor from getAlbumCursor and stores
 * each usable row's id and size in a static map keyed by path hash. It then calls
 * generateImageFromAlbum, which decodes the file directly or, failing that, asks MediaStore for a
 * stored thumbnail found through the map or a full cursor scan. The async variant runs the same
 * fetch on a new thread, then passes the list to an optional Java listener and, as JSON, to a
 * native method.
 */
package com.bradetro.studio.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相册工具。
 * 功能一，分页查询相册图片。
 * 功能二，异步调用。
 * 功能三，生成缩略图。
 */
public class AlbumUtil implements Runnable {
    private static String TAG = "AlbumUtil";

    /**
     * Keyed by String.hashCode of the image path. The two helpers below hold the lock, because
     * worker threads started by fetchAlbumImageInfoWithAsync and other callers can reach the map
     * at the same time.
     */
    public static HashMap<Integer, AlbumImageInfo> AlbumImageInfoMap = new HashMap<Integer, AlbumImageInfo>();

    private static final Lock albumInfoMapOperationlock = new ReentrantLock();

    /**
     * Put-if-absent under the lock: the first info stored for a path hash stays, and later calls
     * with the same hash leave it as is.
     */
    private static void AddAlbumInfoToMap(String imagePath, long imageId, int width, int height, String name) {
        int imagePathHashCode = imagePath.hashCode();
        albumInfoMapOperationlock.lock();
        try {
            if (!AlbumImageInfoMap.containsKey(imagePathHashCode)) {
                AlbumImageInfo albumImageInfo = new AlbumImageInfo(imageId, width, height, name);
                AlbumImageInfoMap.put(imagePathHashCode, albumImageInfo);
            }
        } finally {
            albumInfoMapOperationlock.unlock();
        }
    }

    /**
     * Returns the stored info or null. The finally block releases the lock even on the early
     * return.
     */
    private static AlbumImageInfo GetAlbumInfoFromMap(String imagePath) {
        int imagePathHashCode = imagePath.hashCode();
        albumInfoMapOperationlock.lock();
        try {
            if (AlbumImageInfoMap.containsKey(imagePathHashCode)) {
                return AlbumImageInfoMap.get(imagePathHashCode);
            }
        } finally {
            albumInfoMapOperationlock.unlock();
        }
        return null;
    }

    private Context context;
    private int startIndex;
    private int limitNum;
    private int thumbWidth;
    private int thumbHeight;
    private String thumbPath;
    private String extraJson;
    private FetchAlbumImageInfoListener fetchAlbumImageInfoListener;



    /**
     * Reads at most limitNum rows starting at startIndex. Rows with zero or negative width or
     * height produce no result. extraJson may set overrideThumb (default false) and forceJPGFormat
     * (default true); invalid JSON is printed and the defaults stay. An image whose thumbnail
     * failed still appears, with an empty thumbnailPath. With no cursor the list is empty.
     */
    public static List<AlbumImageInfoResultObject> fetchAlbumImageInfo(Context context, int startIndex, int limitNum, int thumbWidth, int thumbHeight, String thumbPath, String extraJson) {
        Log.d(TAG, "fetchAlbumImageInfo: "
                + "startIndex: " + String.valueOf(startIndex)
                + ", limitNum: " + String.valueOf(limitNum)
                + ", thumbWidth: " + String.valueOf(thumbWidth)
                + ", thumbHeight: " + String.valueOf(thumbHeight)
                + ", thumbPath: " + thumbPath
                + ", extraJson: " + extraJson);

        List<AlbumImageInfoResultObject> albumImageList = new ArrayList<AlbumImageInfoResultObject>();

        boolean overrideThumb = false;
        boolean forceJPGFormat = true;
        try {
            JSONObject object = new JSONObject(extraJson);
            if (object.has("overrideThumb")) {
                overrideThumb = object.getBoolean("overrideThumb");
            }
            if (object.has("forceJPGFormat")) {
                forceJPGFormat = object.getBoolean("forceJPGFormat");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Cursor cursor = AlbumUtil.getAlbumCursor(context, startIndex, limitNum, null, null);
        if (cursor != null) {
            Log.d(TAG, "fetchAlbumImageInfo: cursor.getCount: " + String.valueOf(cursor.getCount()));
            // limitNum counts down for every row read, skipped rows included, so the loop stops
            // after limitNum rows even when the cursor holds more.
            while (limitNum > 0 && cursor.moveToNext()) {
                limitNum--;
                long id = 0;
                String name = null;
                String path = null;
                String thumbnailPath = "";
                long date = 0;
                long size = 0;

			    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                date = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
                size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
                int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
                if(width <= 0 ||height <= 0){
                    Log.d(TAG, "fetchAlbumImageInfo fetch info failed skip file: " + path);
                    continue;
                }
                else{
                    // Storing the row before generating lets getBitmapFromThumbnailUtil find this
                    // id and size without rescanning the album if the direct file decode fails.
                    AlbumUtil.AddAlbumInfoToMap(path, id, width, height, name);

                    // Thumbnails are named by media id and display name, so images sharing a name
                    // get their own file. Unless overrideThumb is set, an existing file is reused.
                    String thumbnailFullPath = thumbPath + "/" + id + "_" + name;
                    int errorCode = generateImageFromAlbum(context, path, thumbnailFullPath, thumbWidth, thumbHeight, forceJPGFormat, overrideThumb);

                    // Only code 0 publishes the path, and that includes an existing file that was
                    // reused.
                    if(errorCode == 0) {
                        thumbnailPath = thumbnailFullPath;
                    }
                }
                AlbumImageInfoResultObject albumImageInfo =
                        new AlbumImageInfoResultObject(id, name, path, date, size, thumbnailPath);
                albumImageList.add(albumImageInfo);
            }
            cursor.close();
        }
        return albumImageList;
    }

    /**
     * Returns at once. The fetch, the listener callback and the native callback all run on
     * "FetchImageInfoThread", not the caller's thread.
     */
    public static void fetchAlbumImageInfoWithAsync(Context context, int startIndex, int limitNum, int thumbWidth, int thumbHeight, String thumbPath, String extraJson, FetchAlbumImageInfoListener fetchAlbumImageInfoListener) {
        Runnable fetchAlbumRequest = new AlbumUtil(context, startIndex, limitNum, thumbWidth, thumbHeight, thumbPath, extraJson, fetchAlbumImageInfoListener);
        Thread workThread = new Thread(fetchAlbumRequest);
        workThread.setName("FetchImageInfoThread");
        workThread.start();
    }

    // 将相册中的imagePath的图片生成指定宽高的缩略图
    /*
    return 0: 生成缩略图成功
           -100: 图片转码格式失败
           -102: 输出流生成失败
           -103: 宽高比例错误，生成缩略图失败
           -200: 本地相册图片读取失败
    */
    public static int generateImageFromAlbum(Context context, String imagePath, String thumbPath, int thumbWidth, int thumbHeight, boolean forceJPGFormat, boolean override) {
        // When override is false, an existing file at thumbPath counts as success without reading
        // the source. Otherwise the source is decoded by getBitmapFromFile, then by
        // getBitmapFromThumbnailUtil, and -200 results if both return null.
        File thumbImageFile = new File(thumbPath);
        if (override == false && thumbImageFile.exists()) {
            Log.d(TAG, "Thumbnail exist skip to generate: " + thumbPath);
            return 0;
        }

        Bitmap originalImage = null;
        int errorCode = 0;
        int bitmapWidth = 0;
        int bitmapHeight = 0;
        BitmapInfo bitmapInfo =  AlbumUtil.getBitmapFromFile(context, imagePath);
        if (bitmapInfo != null) {
            originalImage = bitmapInfo.getBitmap();
            bitmapWidth = bitmapInfo.getWidth();
            bitmapHeight = bitmapInfo.getHeight();
        } else {
            bitmapInfo = AlbumUtil.getBitmapFromThumbnailUtil(context, imagePath);
            if (bitmapInfo != null) {
                originalImage = bitmapInfo.getBitmap();
                bitmapWidth = bitmapInfo.getWidth();
                bitmapHeight = bitmapInfo.getHeight();
            } else {
                errorCode = -200;
            }
        }

        if (errorCode == 0) { // without error
            // Caps the requested size at the source: if the larger requested side exceeds the
            // larger source side, the source size is used, so a 200x100 image asked for at 400x400
            // stays 200x100.
            if (Math.max(thumbWidth, thumbHeight) > Math.max(bitmapWidth, bitmapHeight)) {
                thumbWidth = bitmapWidth;
                thumbHeight = bitmapHeight;
            }
            // Keeps the aspect ratio by fixing the requested side along the source's longer axis
            // and deriving the other side with ceil. At 400x400, a 4000x3000 source gives 400x300
            // and a 3000x4000 source gives 300x400. A source width or height of 0 drives one side
            // to 0, which leads to -103.
            if (bitmapWidth > bitmapHeight) {
                thumbHeight = (int)Math.ceil(thumbWidth * (double) bitmapHeight / bitmapWidth);
            } else {
                thumbWidth = (int)Math.ceil(thumbHeight * (double) bitmapWidth / bitmapHeight);
            }
            if (thumbWidth > 0 && thumbHeight > 0) {
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(originalImage, thumbWidth, thumbHeight, thumbHeight);
                // 将缩略图写入文件
                try {
                    OutputStream out = new FileOutputStream(thumbImageFile);
                    try {
                        boolean convertSucc = false;
                        // forceJPGFormat always writes JPEG. Otherwise JPEG is written only if the
                        // source path ends in ".jpg" (any case) and PNG only if thumbPath ends in
                        // ".png". Any other case writes nothing and gives -100.
                        if (forceJPGFormat) {
                            convertSucc = thumbnail.compress(Bitmap.CompressFormat.JPEG, 100 /*ignored for PNG*/, out);
                        } else {
                            if (imagePath.toLowerCase().endsWith(".jpg")) {
                                convertSucc = thumbnail.compress(Bitmap.CompressFormat.JPEG, 100 /*ignored for PNG*/, out);
                            } else if (thumbPath.toLowerCase().endsWith(".png")) {
                                convertSucc = thumbnail.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, out);
                            }
                        }
                        out.flush();
                        if (!convertSucc) errorCode = -100;
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    errorCode = -102;
                }
                // Deleting the file on any failure after it was opened keeps the existence check
                // at the top from later accepting an empty or partial file as a finished
                // thumbnail.
                if (errorCode != 0) {
                    thumbImageFile.delete();
                }
                thumbnail.recycle();
            } else {
                errorCode = -103;
            }
            // The decoded source is recycled on every path that reaches here; callers get only the
            // file, never a bitmap.
            originalImage.recycle();
        }
        return errorCode;
    }
    // 从系统相册中，根据图片ID获取图片缩略图
    private static Bitmap getBitmapFromImageId(Context context, int width, int height, long imageId) {
        // Builds the content URI from the media id. On Android Q and later, loadThumbnail is asked
        // for the given size. Before Q, the stored FULL_SCREEN_KIND thumbnail is tried first and
        // MINI_KIND only if that throws. Any failure leaves null.
        Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                Log.d(TAG, "getBitmap: " + String.valueOf(imageId) + ", " + String.valueOf(width) + ", " + String.valueOf(height));
                bitmap =  context.getContentResolver().loadThumbnail(imageUri, new Size(width, height), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND, null);
            } catch (Exception exception) {
                exception.printStackTrace();

                try {
                    Log.d(TAG, "getBitmapFromImageId: create bitmap with MINI_KIND ");
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                } catch (Exception exception2) {
                    exception2.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    // 获取相册Cursor，满足条件时Cursor移动到offset的前一条处
    public static Cursor getAlbumCursor(Context context, int offset, int limit, String selection, String[] selectionArgs) {
        // Queries the external image collection for the seven projected columns, sorted by
        // DATE_ADDED descending. From Android O, the limit is sent only when positive and the
        // offset only when non-negative. Earlier versions append "LIMIT limit OFFSET offset" to
        // the sort order text. A failed query is printed and gives null, and the caller must close
        // any cursor returned.
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
//                                            图片ID                    图片名字                                 图片相对路径(绝对）                  添加日期                                大小                      宽度                        高度
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Bundle queryArgs = new Bundle();
            String[] sortColumns={MediaStore.Images.Media.DATE_ADDED};
            if (selection != null) {
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            }
            if (selectionArgs != null) {
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
            }
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, sortColumns);
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            if (limit > 0) {
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
            }
            if (offset >= 0) {
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
            }
            try{
		        cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, queryArgs, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "getAlbumCursor: " + "enter older query flow");
            try {
                String sortOrder = String.format("%s DESC LIMIT %d OFFSET %d", MediaStore.Images.Media.DATE_ADDED, limit, offset);
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (cursor != null) {
            int size = cursor.getCount();
            // The cursor is moved only when it holds more than limit rows and offset lies strictly
            // between 0 and that count. It moves to offset-1, so the first moveToNext reads row
            // offset: with 100 rows, limit 10 and offset 20, reading starts at row 20. Otherwise
            // the cursor stays before its first row.
            if (size > limit && limit > 0 && offset < size && offset > 0) {
                Log.d(TAG, "getAlbumCursor cursor.moveToPosition: " + String.valueOf(offset));
                cursor.moveToPosition(offset - 1);
            }
        }
        return cursor;
    }

    /**
     * Decodes bounds first to get the stored width and height, then decodes the whole file at full
     * resolution with no sampling. The size reported comes from the bounds pass, and null is
     * returned when the full decode fails or throws.
     */
    public static BitmapInfo getBitmapFromFile(Context context, String imagePath) {
        Log.d(TAG, "getBitmapFromFile: " + imagePath);
        Bitmap compressBitmap = null;
        int width = 0;
        int height = 0;
        try {
            // 设置成了true,不占用内存，只获取bitmap宽高
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            // 获取宽高
            width = options.outWidth;
            height = options.outHeight;
            compressBitmap = BitmapFactory.decodeFile(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (compressBitmap != null) {
            return  new BitmapInfo(compressBitmap, width, height);
        }
        return null;
    }

    /**
     * Takes id and size from the shared map, or else scans the image rows for the first path equal
     * to imagePath ignoring case. An id of 0 means nothing was found and gives null. Otherwise the
     * MediaStore thumbnail is returned with the recorded size, which can differ from the bitmap's
     * own pixel size.
     */
    public static BitmapInfo getBitmapFromThumbnailUtil(Context context, String imagePath) {
        Log.d(TAG, "getBitmapFromThumbnailUtil: " + imagePath);
        AlbumImageInfo albumImageInfo = AlbumUtil.GetAlbumInfoFromMap(imagePath);
        int bitmapWidth = 0;
        int bitmapHeight = 0;
        long imageId = 0;
        if (albumImageInfo != null) {
            bitmapWidth = albumImageInfo.getWidth();
            bitmapHeight = albumImageInfo.getHeight();
            imageId = albumImageInfo.getImageId();
        } else { //Retry to get info with cursor
            Log.d(TAG, "getBitmapFromThumbnailUtil: " + "use cursor to get bitmap info");
            // On Android O and later, limit 0 and offset 0 send no row limit, so the scan can
            // cover the whole collection.
            Cursor cursor = AlbumUtil.getAlbumCursor(context, 0, 0, null, null);
            if (cursor != null) {
                boolean gotImageInfo = false;
                while (gotImageInfo == false && cursor.moveToNext()) {
                    String pathInCursor = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (pathInCursor.equalsIgnoreCase(imagePath)) {
                        bitmapWidth = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
                        bitmapHeight = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));
                        imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        gotImageInfo = true;
                    }
                }
                cursor.close();
            }
        }
        if (imageId != 0) {
            Bitmap compressBitmap = AlbumUtil.getBitmapFromImageId(context,bitmapWidth, bitmapHeight, imageId);
            if (compressBitmap != null) {
                return new BitmapInfo(compressBitmap, bitmapWidth, bitmapHeight);
            }
        }
        return null;
    }

    /**
     * Holds one async request's arguments until run passes them to fetchAlbumImageInfo.
     */
    public AlbumUtil(Context context, int startIndex, int limitNum, int thumbWidth, int thumbHeight, String thumbPath, String extraJson, FetchAlbumImageInfoListener fetchAlbumImageInfoListener) {
        this.context = context;
        this.startIndex = startIndex;
        this.limitNum = limitNum;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        this.thumbPath = thumbPath;
        this.extraJson = extraJson;
        this.fetchAlbumImageInfoListener = fetchAlbumImageInfoListener;
    }

    /**
     * The listener, if set, receives the result list first. The same list is then serialized to a
     * JSON array string for the native callback.
     */
    public void run() {
        List<AlbumImageInfoResultObject> results = AlbumUtil.fetchAlbumImageInfo(this.context, this.startIndex, this.limitNum, this.thumbWidth, this.thumbHeight, this.thumbPath, this.extraJson);
        if (this.fetchAlbumImageInfoListener != null) {
            this.fetchAlbumImageInfoListener.onFetchAlbumImageInfo(results);
        }
        Gson gson = new Gson();
        String json = gson.toJson(results);
        onFetchAlbumImageInfo(json);
    }
    /**
     * Declared native, so the call goes through JNI into native code. It receives the JSON array
     * of result objects built in run.
     */
    public native void onFetchAlbumImageInfo(String results);
}
