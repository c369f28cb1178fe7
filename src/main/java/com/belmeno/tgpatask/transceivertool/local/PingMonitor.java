/*
 * A monitor holds at most one running thread, because startMonitor stops any earlier one first,
 * and start and stop are synchronized on the instance. The worker does one native ping per pass
 * while running is set and the deadline has not passed. It sends one report when it leaves the
 * loop, whichever way it leaves.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Pings one ip every freqMs for durationSec seconds while a game session runs. Each rtt (ms, -1
 * when lost) goes to the callback as {"pingMonitor":{"ip","rtt"}}; the series is reported when
 * the monitor ends.
 */
public class PingMonitor {
    /**
     * Defaults for the short form: one hour at one ping per second, about 3600 pings.
     */
    private static final int DEFAULT_DURATION_SEC = 3600;
    private static final int DEFAULT_FREQ_MS = 1000;

    private volatile boolean running = false;
    private Thread thread;

    public int startMonitor(String ip, String method, VmpCallback callback) {
        return startMonitor(ip, DEFAULT_DURATION_SEC, DEFAULT_FREQ_MS, method, callback);
    }

    public synchronized int startMonitor(final String ip, final int durationSec, final int freqMs, final String method, final VmpCallback callback) {
        // Rejects a null ip or one shorter than 4 characters ("1.1" fails), and a duration or
        // frequency below 1.
        if (ip == null || ip.length() < 4 || durationSec < 1 || freqMs < 1) {
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Any earlier monitor ends first, so a new start replaces it; the old thread still sends
        // its own report.
        stopMonitor();
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // durationSec is widened to long before the multiplication, so large durations
                // don't overflow int; 3600 s gives 3,600,000 ms.
                long end = System.currentTimeMillis() + durationSec * 1000L;
                StringBuilder rtts = new StringBuilder();
                while (running && System.currentTimeMillis() < end) {
                    String rtt = NativeManager.getInstance().ping(ip, "123456789012345678".getBytes(), 1, freqMs, ConfigConsts.MAX_SOCKTIME);
                    // A null result counts as lost (-1). Semicolons are removed because ';'
                    // separates samples in the report.
                    rtt = rtt == null ? "-1" : rtt.replace(";", "");
                    rtts.append(rtt).append(';');
                    if (callback != null) {
                        try {
                            JSONObject info = new JSONObject();
                            info.put("ip", ip);
                            info.put("rtt", rtt);
                            callback.notifySystemInfo(new JSONObject().put("pingMonitor", info).toString());
                        } catch (Exception e) {
                            LogUtil.e(ConfigConsts.LOG_TAG, "pingMonitor callback failed: " + e);
                        }
                    }
                    // Sleeps freqMs after each ping on top of the ping's own time, so passes are
                    // at least freqMs apart.
                    try {
                        Thread.sleep(freqMs);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Reached after a stop, an interrupt or the deadline, so every monitor reports its
                // series once; for example, three pings with one loss give rtt "12;-1;15;".
                HashMap<String, String> report = new HashMap<>();
                report.put("ip", ip);
                report.put("method", method);
                report.put("rtt", rtts.toString());
                ReportBase.report("pingMonitor", report);
            }
        }, "transceiverPingMonitor_" + ip);
        thread.start();
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * With no monitor running it returns ERROR_CONFIG_FUNC_CLOSE, which startMonitor ignores when
     * it calls this.
     */
    public synchronized int stopMonitor() {
        if (thread == null) {
            return ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
        }
        // Clearing running and interrupting the thread stops it whether it is checking the loop
        // condition or asleep. The thread reference is dropped without waiting for the thread to
        // finish.
        running = false;
        thread.interrupt();
        thread = null;
        return ErrorCode.SUCCESS.getKey();
    }
}
