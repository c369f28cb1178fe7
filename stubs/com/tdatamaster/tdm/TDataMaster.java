// Stand-in for the TDataMaster (TDM) analytics SDK, a native library that can't be had here. It keeps each
// reported event (source id, event id, fields) in memory and writes it to the log, in place of uploading it.
package com.tdatamaster.tdm;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TDataMaster {
    /** One reported event. */
    public static final class Event {
        public final int srcId;
        public final String eventId;
        public final Map<String, String> fields;

        Event(int srcId, String eventId, Map<String, String> fields) {
            this.srcId = srcId;
            this.eventId = eventId;
            this.fields = fields;
        }
    }

    private static final String TAG = "TDataMaster";
    private static final TDataMaster instance = new TDataMaster();
    private final List<Event> events = new ArrayList<>();
    private Context context;
    private int logLevel = 2;

    public static TDataMaster getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public void enableDeviceInfo(boolean enable) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onDestroy() {
    }

    public synchronized void reportEvent(int srcId, String eventId, Map<String, String> fields) {
        if (context == null) {
            Log.w(TAG, "not initialized, event dropped: " + eventId);
            return;
        }
        events.add(new Event(srcId, eventId, fields == null ? new HashMap<>() : new HashMap<>(fields)));
        if (logLevel <= 2) {
            Log.i(TAG, srcId + " " + eventId + " " + fields);
        }
    }

    /** The events reported so far (what the SDK would upload). */
    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }
}
