package com.belmeno.mgpa.report;

import android.util.Log;

import java.util.HashMap;

/**
 * The mgpa SDK's central event reporter: the bundled SDKs hand their events (name and fields)
 * to it; without a data channel of the host it writes them to the log.
 */
public class Reporter {
    private static final String TAG = "MgpaReporter";

    public static void report(String event, HashMap<String, String> data) {
        Log.i(TAG, event + " " + data);
    }
}
