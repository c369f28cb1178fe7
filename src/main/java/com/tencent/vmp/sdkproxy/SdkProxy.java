/*
 * Connects to a named local socket, writes JSON strings to it and reads JSON objects back on a
 * dedicated thread. registerCallBack opens the connection and starts the reader, which hands each
 * object to handle and, when the stream ends, calls closed. Connection changes and sends share
 * this object's lock; the reader reads callBack and writes state without it.
 */
package com.tencent.vmp.sdkproxy;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.tencent.vmp.GCallBack;
import com.tencent.vmp.GScene;
import com.tencent.vmp.report.ReturnCode;
import com.tencent.vmp.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A phone maker's game-tuning service, reached through the local socket it listens on. Both ways
 * a message is a JSON object. The service's messages carry its state (key "1": the phone's
 * temperature) or ask for another effect level (key "mode": HIGH, MIDDLE or LOW), which goes to
 * the game's callback. The connection is open from registerCallBack to unregisterCallBack or until
 * the service closes it; data sent while it is closed is dropped.
 */
public abstract class SdkProxy {
    private final String serviceName;
    private LocalSocket socket = null;
    private OutputStream output = null;
    /**
     * Volatile because the reader thread reads it without the lock while the game may replace it.
     */
    protected volatile GCallBack callBack = null;
    /**
     * Concurrent because the reader thread writes it while callers read it.
     */
    protected final Map<String, String> state = new ConcurrentHashMap<>();

    protected SdkProxy(String serviceName) {
        this.serviceName = serviceName;
    }

    public ReturnCode checkAvailable() {
        // A separate throwaway connection, closed in every case, so a registered connection is
        // left untouched.
        LocalSocket probe = new LocalSocket();
        try {
            probe.connect(new LocalSocketAddress(serviceName));
            return ReturnCode.VMP_SUCCESS;
        } catch (IOException e) {
            return ReturnCode.ERROR_SDK_SERVICE_NOT_AVAILABLE;
        } finally {
            close(probe);
        }
    }

    public synchronized ReturnCode registerCallBack(GCallBack callBack) {
        this.callBack = callBack;
        // Already connected: only the callback is replaced and no second reader starts.
        if (socket != null) {
            return ReturnCode.VMP_SUCCESS;
        }
        LocalSocket connection = new LocalSocket();
        try {
            connection.connect(new LocalSocketAddress(serviceName));
            // The reader keeps this exact socket so that, if it ends after an unregister and a new
            // register, closed finds it stale and leaves the newer connection open.
            final LocalSocket opened = connection;
            final InputStream input = connection.getInputStream();
            output = connection.getOutputStream();
            socket = connection;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(input);
                    closed(opened);
                }
            }, "vmp-" + serviceName).start();
            return ReturnCode.VMP_SUCCESS;
        } catch (IOException e) {
            close(connection);
            LogUtil.log("VMPSDK", serviceName + " service is not reachable.");
            return ReturnCode.ERROR_SDK_SERVICE_NOT_AVAILABLE;
        }
    }

    public synchronized ReturnCode unregisterCallBack() {
        this.callBack = null;
        if (socket == null) {
            return ReturnCode.ERROR_SDK_NOT_CONNECTED;
        }
        // When the reader later ends and calls closed, socket no longer matches its connection, so
        // closed changes nothing.
        close(socket);
        socket = null;
        output = null;
        return ReturnCode.VMP_SUCCESS;
    }

    public synchronized void sendData(String content) {
        if (output == null) {
            LogUtil.log("VMPSDK", serviceName + " not connected, dropped: " + content);
            return;
        }
        try {
            output.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            LogUtil.log("VMPSDK", serviceName + " send exception.");
        }
    }

    public ReturnCode notifyGameScene(GScene scene, int rule, int mode) {
        synchronized (this) {
            // Reports not-connected instead of letting sendData drop the message with only a log
            // line.
            if (output == null) {
                return ReturnCode.ERROR_SDK_NOT_CONNECTED;
            }
        }
        try {
            sendData(new JSONObject().put("scene", scene.getValue()).put("scene_rule", rule).put("scene_mode", mode).toString());
        } catch (JSONException e) {
            return ReturnCode.ERROR_SDK_NOT_CONNECTED;
        }
        return ReturnCode.VMP_SUCCESS;
    }

    /**
     * The temperature the service last told, -1 before that.
     */
    public int getTemperature() {
        try {
            // parseInt throws NumberFormatException for null as for non-digits, so no report yet,
            // or a value like "38.5", gives -1.
            return Integer.parseInt(state.get("1"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void receive(InputStream input) {
        // Each read is decoded and parsed by itself: one read may carry several objects back to
        // back, but an object is parsed only when it arrives whole within one read of up to 1024
        // bytes.
        byte[] buffer = new byte[1024];
        try {
            for (int n; (n = input.read(buffer)) != -1; ) {
                try {
                    JSONTokener tokener = new JSONTokener(new String(buffer, 0, n, "UTF-8"));
                    // nextClean skips whitespace and returns 0 at the end of the text; back
                    // un-reads the peeked character so nextValue sees the whole value, e.g.
                    // {"1":"40"}{"mode":"LOW"} gives two objects.
                    for (char c = tokener.nextClean(); c != 0; c = tokener.nextClean()) {
                        tokener.back();
                        Object message = tokener.nextValue();
                        if (message instanceof JSONObject) {
                            handle((JSONObject) message);
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.log("VMPSDK", serviceName + " sent no JSON.");
                }
            }
        } catch (IOException e) {
            LogUtil.log("VMPSDK", serviceName + " receive ended.");
        }
    }

    private synchronized void closed(LocalSocket connection) {
        if (socket == connection) {
            close(socket);
            socket = null;
            output = null;
        }
    }

    private void handle(JSONObject message) {
        for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
            String key = keys.next();
            GCallBack game = this.callBack;
            // With no callback, "mode" is stored like any other key; e.g. {"1":41,"mode":"HIGH"}
            // stores "41" under "1" and passes "HIGH" to the game.
            if ("mode".equals(key) && game != null) {
                game.changeSpecialEffects(message.optString(key));
            } else {
                state.put(key, message.optString(key));
            }
        }
    }

    private static void close(LocalSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            LogUtil.log("VMPSDK", "close exception.");
        }
    }
}
