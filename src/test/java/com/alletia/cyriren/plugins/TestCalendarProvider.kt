/*
 * Backs the calendar content URIs with an in-memory SQLite database. onCreate builds the three
 * tables, and each call takes its table from the URI's first path segment, so an events URI reads
 * and writes the events table.
 */
package com.alletia.cyriren.plugins

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/** Plays the calendar provider: its calendars, events and reminders tables, in memory. */
class TestCalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path gives a database held only in memory, so every provider instance starts
        // empty.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name, account_type, name, calendar_displayName, calendar_access_level, ownerAccount, visible)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title, description, dtstart, dtend, eventTimezone, hasAlarm)")
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id TEXT, minutes, method)")
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments[0]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query(table(uri), projection, selection, args, null, null, sort)

    /**
     * SQLiteDatabase.insert returns the new row id, and that id is appended to the table URI to
     * form the result.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    /**
     * The given selection and arguments are ignored, and only the row whose _id is the URI's last
     * segment is changed. For example, events/5 updates row 5, and the result is the number of
     * rows changed.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update(table(uri), values, "_id = ?", arrayOf(uri.lastPathSegment))

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}
