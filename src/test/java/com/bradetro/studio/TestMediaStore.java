/*
 * Stands in for the media provider under Robolectric. install registers it under MediaStore's
 * authority, so resolver calls on MediaStore image URIs reach an in-memory SQLite table. addImage
 * inserts a row through the resolver, and each insert notifies observers of the new item's URI,
 * which is what content observers on the image collection react to. Only query and insert do real
 * work; update and delete change nothing and return 0.
 */
package com.bradetro.studio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/** Plays Android's media provider in tests: one table of images behind MediaStore's URIs. */
public class TestMediaStore extends ContentProvider {
    /**
     * The in-memory database is created in onCreate, and its rows live as long as this provider
     * instance.
     */
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Puts an image into the store as the system's scanner would, and tells the observers. */
    public static Uri addImage(String path, String mime, int width, int height) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        // The display name is the last path element, e.g. a.png for .../Pictures/a.png.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new java.io.File(path).getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, mime);
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        // File.length gives 0 for a file that doesn't exist, so paths with no real file get size
        // 0.
        values.put(MediaStore.Images.Media.SIZE, new java.io.File(path).length());
        // nanoTime only grows within one process, so a later image gets a larger date_added and
        // sorts as newer.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.nanoTime());
        return org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The column names equal the values of the MediaStore constants used in addImage, so the
        // ContentValues keys map straight onto these columns.
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT, mime_type TEXT,"
                + " date_added INTEGER, _size INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean item = uri.getPathSegments().size() > 3;
        return db.query("images", projection, item ? "_id = ?" : selection,
                item ? new String[] {uri.getLastPathSegment()} : selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // db.insert returns the new rowid, which is appended to the collection URI, e.g.
        // .../media/1 for the first row.
        Uri itemUri = ContentUris.withAppendedId(uri, db.insert("images", null, values));
        // Notifying the item URI also reaches observers registered on the collection with
        // descendants.
        getContext().getContentResolver().notifyChange(itemUri, null);
        return itemUri;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
