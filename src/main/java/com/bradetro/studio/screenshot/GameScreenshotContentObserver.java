/*
 * Watches media-store change notifications and turns those that look like a new screenshot into a
 * callback with code 0. For each change URI it queries the newest row. That row's MIME type must
 * be in the configured list, and its file path must contain one of the configured folder names. A
 * queue of the last five display names keeps the same file from being reported twice when several
 * notifications arrive for it.
 */
package com.bradetro.studio.screenshot;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class GameScreenshotContentObserver extends ContentObserver {
    private Context mContext;
    private GameScreenshotCallback mGameScreenCaptureCallback;
    private List<String> arrScreencaptureFolders;
    private List<String> arrScreenshotMimeTypes;
    Queue<String> qHasCallbackDisplayNames;

    public GameScreenshotContentObserver(Handler handler,
            Context context,
            GameScreenshotCallback gameScreenshotCallback,
            String screenCaptureRelatedPath,
            String screenshotMimeTypes) {
        super(handler);
        mContext = context;
        mGameScreenCaptureCallback = gameScreenshotCallback;
        // Both lists come from comma-separated strings split without trimming, so " image/jpeg"
        // keeps its leading space; null or empty input falls back to the single default.
        if (screenCaptureRelatedPath != null && screenCaptureRelatedPath.length() > 0)
            arrScreencaptureFolders = Arrays.asList(screenCaptureRelatedPath.split(","));
        else
            arrScreencaptureFolders = Arrays.asList("screenshot");

        if (screenshotMimeTypes != null && screenshotMimeTypes.length() > 0)
            arrScreenshotMimeTypes = Arrays.asList(screenshotMimeTypes.split(","));
        else
            arrScreenshotMimeTypes = Arrays.asList("image/png");

        qHasCallbackDisplayNames = new LinkedList<>();
    }

    private boolean isFileInScreenCatpureFolder(String filePath) {
        // The folder path sample "/storage/emulated/0/DCIM/Screenshots"
        boolean isInFolder = false;
        // Matching is a case-insensitive substring test: with the default "screenshot",
        // "/sdcard/Pictures/Screenshots/a.png" matches because its lowercased path contains that
        // word.
        filePath = filePath.toLowerCase();
        for (String folder : arrScreencaptureFolders) {
            if (filePath.contains(folder.toLowerCase())) {
                isInFolder = true;
                break;
            }
        }
        return isInFolder;
    }

    private boolean isScreenCatpureMimeType(String mimeType) {
        // Only the incoming type is lowercased, so configured entries match only if they are
        // written in lowercase.
        return arrScreenshotMimeTypes.contains(mimeType.toLowerCase());
    }

    private void onScreenshotTaken(String filePath, String fileDisplayName) {
        if (mGameScreenCaptureCallback != null)
            mGameScreenCaptureCallback.onScreenCaptured(0);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        if (uri == null)
            return;

        String uriString = uri.toString();
        String[] uriStringSplit = uriString.split("/");

        // Ignore callback if the uri does not point to a single item
        if (uriStringSplit.length <= 4)
            return;

        Cursor cursor = null;

        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            int mimeTypeColumnIndex, filePathColumnIndex, displayNameColumnIndex;
            String mimeType, filePath, fileDisplayName;

            // On API 26 and above the changed URI itself is queried. Before that, the whole
            // external images collection is queried instead. Either way the DATE_ADDED DESC order
            // makes the first row the most recently added image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cursor = contentResolver.query(uri, null, null, null,
                        MediaStore.Images.Media.DATE_ADDED + " DESC");
            } else {
                String order_by = String.format("%s DESC", MediaStore.Images.Media.DATE_ADDED);
                cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, order_by);
            }

            // An empty result or a null cursor leaves nothing to check.
            if (cursor != null && cursor.moveToFirst()) {
                mimeTypeColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                mimeType = cursor.getString(mimeTypeColumnIndex);

                filePathColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                filePath = cursor.getString(filePathColumnIndex);

                displayNameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                fileDisplayName = cursor.getString(displayNameColumnIndex);

                if (isScreenCatpureMimeType(mimeType) && isFileInScreenCatpureFolder(filePath)
                        && !qHasCallbackDisplayNames.contains(fileDisplayName)) {
                    // Adding before polling caps the queue at five names: a sixth add makes the
                    // size 6, and the oldest name is dropped.
                    qHasCallbackDisplayNames.add(fileDisplayName);
                    if (qHasCallbackDisplayNames.size() > 5)
                        qHasCallbackDisplayNames.poll();
                    onScreenshotTaken(filePath, fileDisplayName);
                }
            }
        } catch (Exception e) {
            // Any query or column failure is logged and the notification is dropped; the finally
            // block still closes the cursor.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
