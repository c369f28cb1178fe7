// Stand-in for the CrashSight SDK's CrashReport (an outside crash reporting SDK the game bundles), which the mgpa
// SDK reaches by reflection: postException keeps each report (category, type, message, stack, extra data) and logs
// it, instead of uploading it.
package com.uqm.crashsight.crashreport;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReport {
    public static final List<String> posted = new CopyOnWriteArrayList<>();

    public static void postException(int category, String errorType, String errorMsg, String stack,
                                     Map<String, String> extras) {
        String report = category + " " + errorType + ": " + errorMsg + " " + extras + "\n" + stack;
        posted.add(report);
        Log.e("CrashSight", report);
    }
}
