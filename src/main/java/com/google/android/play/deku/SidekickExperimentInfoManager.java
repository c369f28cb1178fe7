/*
 * Stores the controller's experiment bundle in private shared preferences and reads it back as a
 * cursor. Each setExperimentInfo replaces the whole stored set. queryExperimentInfo builds a
 * one-row table from whatever is stored.
 */
package com.google.android.play.deku;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import java.util.Map;
import java.util.TreeSet;

/**
 * The experiment data the Deku controller hands over, kept across process starts and served as one
 * row by DekuContentProvider.
 */
final class SidekickExperimentInfoManager {
    private final SharedPreferences preferences;

    SidekickExperimentInfoManager(Application application) {
        preferences = application.getSharedPreferences("gpdeku_sidekick_experiment_info", Application.MODE_PRIVATE);
    }

    void setExperimentInfo(Bundle experimentInfo) {
        // Clearing first drops keys that are missing from the new bundle. Every value is stored as
        // its string form, so a null value becomes the text null.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (String key : experimentInfo.keySet()) {
            editor.putString(key, String.valueOf(experimentInfo.get(key)));
        }
        editor.apply();
    }

    /**
     * The projection's columns (all kept keys when null), in one row; no row while nothing is kept.
     */
    Cursor queryExperimentInfo(String[] projection) {
        Map<String, ?> info = preferences.getAll();
        // Without a projection, the columns are all stored keys in sorted order; for example, keys
        // b and a give columns a, b.
        String[] columns = projection != null ? projection : new TreeSet<>(info.keySet()).toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        if (!info.isEmpty()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // A requested column that is not stored gets null in the row.
                row[i] = info.get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }
}
