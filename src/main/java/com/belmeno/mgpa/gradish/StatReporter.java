/*
 * Thin entry to Reporter: reports a BeaconEvent under its enum name, or a file deletion as the
 * file-delete event.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.report.Reporter;
import com.belmeno.mgpa.report.entity.BeaconEvent;

import java.io.File;
import java.util.HashMap;

public class StatReporter {
    public static void reportEvent(BeaconEvent event, HashMap<String, String> params) {
        Reporter.report(event.name(), params);
    }

    public static void reportFileDelete(File file, boolean success, String reason) {
        HashMap<String, String> params = new HashMap<>();
        params.put("file", file.getName());
        // Only the file name is sent, not its path; success is sent as "1" or "0".
        params.put("success", success ? "1" : "0");
        params.put("reason", reason);
        Reporter.report(BeaconEvent.VMP_PRE_DOWNLOAD_FILE_DELETE.name(), params);
    }
}
