/*
 * Keeps one event per title in a local calendar that the app creates for itself, through the
 * CalendarContract provider. updateCalendarRemind parses the JSON and resolves the calendar
 * through calendarId, which may insert it. It then looks for an event with the same title there
 * and either updates that row, or inserts a new event followed by its alert reminder. Provider
 * calls need the calendar permissions at run time.
 */
package calendar

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import org.json.JSONObject
import java.util.TimeZone

/**
 * Puts the club's reminders into the device calendar. The info is a JSON object
 * `{title, description, startTime, endTime, remindMinutes}` (times in ms); an event with the same title in
 * the app's own calendar is updated, else a new one is added, each with its alert [remindMinutes] before the start.
 */
object CalendarRemindHelper {
    /**
     * Account name, calendar name, display name and owner at once; both the lookup and the insert
     * in calendarId match on it, so changing it creates a new calendar on next use.
     */
    private const val ACCOUNT = "cyriren"

    fun updateCalendarRemind(context: Context, info: String) {
        // title and startTime are required, and getString/getLong throw JSONException when either
        // is absent; description, endTime and remindMinutes are optional.
        val json = JSONObject(info)
        val title = json.getString("title")
        val start = json.getLong("startTime")
        val resolver = context.contentResolver
        val event = ContentValues().apply {
            // calendarId runs here once per call, and the query below reads the id back from these
            // values instead of asking again.
            put(CalendarContract.Events.CALENDAR_ID, calendarId(context))
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DESCRIPTION, json.optString("description"))
            put(CalendarContract.Events.DTSTART, start)
            // Without endTime the event has zero length: startTime 1000 gives DTEND 1000.
            put(CalendarContract.Events.DTEND, json.optLong("endTime", start))
            // The provider requires a time zone on events, so the device's current zone is stored.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            put(CalendarContract.Events.HAS_ALARM, 1)
        }
        // The title must match exactly, and only in the app's calendar, so same-titled events
        // elsewhere are never touched. When several rows match, the cursor's first row is taken,
        // and a null cursor counts as no match.
        val eventId = resolver.query(
            CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events._ID),
            "${CalendarContract.Events.TITLE} = ? AND ${CalendarContract.Events.CALENDAR_ID} = ?",
            arrayOf(title, event.getAsLong(CalendarContract.Events.CALENDAR_ID).toString()), null
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }
        if (eventId != null) {
            // The existing event takes all the new values, but this path returns before the
            // reminder insert, so its reminder rows stay as they were.
            resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), event, null, null)
            return
        }
        // insert returns null when the provider rejects the row; error() then throws
        // IllegalStateException and no reminder is added.
        val uri = resolver.insert(CalendarContract.Events.CONTENT_URI, event) ?: error("calendar insert failed")
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(uri))
            // Minutes before DTSTART, default 10: an 18:00 start alerts at 17:50.
            put(CalendarContract.Reminders.MINUTES, json.optInt("remindMinutes", 10))
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        })
    }

    /** The app's own local calendar, added on first use. */
    private fun calendarId(context: Context): Long {
        val resolver = context.contentResolver
        // When a calendar with this account name exists, the function returns straight from inside
        // use, and the cursor is still closed.
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.ACCOUNT_NAME} = ?", arrayOf(ACCOUNT), null
        )?.use { if (it.moveToFirst()) return it.getLong(0) }
        // Only a sync adapter may create calendars, so the URI carries CALLER_IS_SYNCADAPTER plus
        // an account name and type that must match the values below.
        val uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build()
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT)
            put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, ACCOUNT)
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT)
            // Owner access lets events and reminders be written to this calendar.
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT)
            put(CalendarContract.Calendars.VISIBLE, 1)
        }
        // parseId takes the new calendar's row id from the end of the returned URI.
        return ContentUris.parseId(resolver.insert(uri, values) ?: error("calendar insert failed"))
    }
}
