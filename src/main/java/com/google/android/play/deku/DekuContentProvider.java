/*
 * Read-only content provider whose only working operation is query, which hands the URI and
 * projection to a lifecycle manager built in onCreate and returns that manager's cursor. delete,
 * getType, insert and update always throw UnsupportedOperationException. Errors in setup and
 * querying are logged rather than thrown, so callers see a null cursor instead of an exception.
 * The nested Process classes add nothing but distinct class names.
 */
package com.google.android.play.deku;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Keep;

public class DekuContentProvider extends ContentProvider {
    private static final String TAG = "DekuContentProvider";

    /**
     * Null until onCreate builds it, and stays null if there is no context or the constructor
     * throws.
     */
    private DekuLifecycleManager dekuLifecycleManager;


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean onCreate() {
        try {
            Context context = getContext();
            if (context == null) {
                Log.w(TAG, "context is null");
            } else {
                DekuLifecycleManager dekuLifecycleManager = new DekuLifecycleManager(context);
                // Assigned before initialize runs, so if initialize throws, query still uses this
                // partly set-up instance.
                this.dekuLifecycleManager = dekuLifecycleManager;
                dekuLifecycleManager.initialize();
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "onCreate failed.", throwable);
        }
        // Returns true even when setup failed; a failure shows only in the log.
        return true;
    }

    @Override
    @SuppressLint("LogConditional")
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i(TAG, "Sidekick query: " + String.valueOf(uri));
        try {
            DekuLifecycleManager dekuLifecycleManager = this.dekuLifecycleManager;
            // Covers both a missing context and a failed construction in onCreate.
            if (dekuLifecycleManager == null) {
                Log.w(TAG, "dekuLifecycleManager is null");
                return null;
            }
            return dekuLifecycleManager.getExperimentDataCursor(uri, projection);
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to query experiment info", throwable);
            // Any failure, including one raised inside the manager, gives the caller a null cursor
            // rather than an exception.
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * The six nested classes add no behaviour; each is a separately named, keep-annotated copy of
     * this provider.
     */
    @Keep
    public static final class Process0 extends DekuContentProvider {
    }

    @Keep
    public static final class Process1 extends DekuContentProvider {
    }

    @Keep
    public static final class Process2 extends DekuContentProvider {
    }

    @Keep
    public static final class Process3 extends DekuContentProvider {
    }

    @Keep
    public static final class Process4 extends DekuContentProvider {
    }

    @Keep
    public static final class Process5 extends DekuContentProvider {
    }
}
