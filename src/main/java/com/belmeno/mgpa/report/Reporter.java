/*
 * Queues each event post on one daemon thread, so posts go out in call order and never keep the
 * process alive.
 */
package com.belmeno.mgpa.report;

import com.belmeno.mgpa.gradish.LogTagPrefix;
import com.belmeno.mgpa.gradish.ServerUrlProvider;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's event reporter: posts each event with its data as JSON to the SDK server's report
 * route, one at a time on a background thread. A failed post is logged and dropped.
 */
public class Reporter {
    private static final String TAG = LogTagPrefix.PREFIX + "-Reporter";
    private static final String REPORT_ROUTE = "/report/event";
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mgpa-report");
        t.setDaemon(true);
        return t;
    });

    public static void report(String event, HashMap<String, String> data) {
        // Built on the caller's thread by copying the map's entries, so later changes to data do
        // not reach the post. Null data posts only the event name.
        final JSONObject body = new JSONObject(data == null ? new HashMap<String, String>() : data);
        // The server URL is read at call time, not when the post runs.
        final String url = ServerUrlProvider.getServerUrl() + REPORT_ROUTE;
        sExecutor.execute(() -> {
            try {
                // Put last, so an "event" entry in data is overwritten.
                body.put("event", event);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the code sends the request and waits for the answer; a non-2xx code is
                // only logged.
                LogUtil.d(TAG, "report " + event + ": " + conn.getResponseCode());
                conn.disconnect();
            } catch (Exception e) {
                LogUtil.e(TAG, "report " + event + " failed: " + e);
            }
        });
    }
}
