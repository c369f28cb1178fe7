/*
 * Sends analytics events to the server named by PerfConfigBuilder.server(). report copies the
 * caller's map at once; then a single background thread adds the event name and process id and
 * POSTs the body. Events therefore go out in call order, and a slow server delays only later
 * reports. setEnabled is the only switch, and until it is called with true every report is
 * dropped.
 */
package com.tencent.vmp.report;

import com.tencent.vmp.json.PerfConfigBuilder;
import com.tencent.vmp.utils.LogUtil;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's event channel: each event goes as a JSON POST to the VMP server's "/vmp/report",
 * one at a time off the caller's thread, once the game has turned it on. The qimei is this
 * process's device id for the server.
 */
public class BeaconUtil {
    /**
     * A fresh random id per process, so it changes with every launch.
     */
    private static final String QIMEI = UUID.randomUUID().toString();
    /**
     * One thread means at most one request at a time, handled in submission order.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static volatile boolean enabled = false;

    public static String getQimei() {
        return QIMEI;
    }

    /**
     * Only resolves the server's host name through DNS and blocks during the lookup; true does not
     * mean the server answers.
     */
    public static boolean isAvailable() {
        try {
            InetAddress.getByName(new URL(PerfConfigBuilder.server()).getHost());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void report(String event, Map<String, String> params) {
        // Checked when report is called, so events queued before a later setEnabled(false) are
        // still sent.
        if (!enabled) {
            return;
        }
        // Copying here keeps later changes to params by the caller out of the sent body.
        final JSONObject body = new JSONObject(params);
        final String name = event;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Put after the caller's entries, so these overwrite any "event" or "qimei"
                    // key in params.
                    body.put("event", name);
                    body.put("qimei", QIMEI);
                    HttpURLConnection connection = (HttpURLConnection) new URL(PerfConfigBuilder.server() + "/vmp/report").openConnection();
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                    // Reading the response code makes the request complete; the status is only
                    // logged, and a failure is not retried.
                    LogUtil.log("VMPSDK", "report " + name + ": http " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    LogUtil.log("VMPSDK", "report " + name + ": exception " + e);
                }
            }
        });
    }
}
