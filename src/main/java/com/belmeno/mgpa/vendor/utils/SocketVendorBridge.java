/*
 * Opens a LocalSocket to the named address and starts a daemon reader that turns each incoming
 * "id:value" line into a VendorKey update on the callback. The reader reports the bridge broken
 * when the stream ends or fails. Only updateGameInfo sends anything, and the other requests keep
 * the base class's unconnected answers.
 */
package com.belmeno.mgpa.vendor.utils;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.belmeno.mgpa.vendor.VendorKey;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A bridge to a maker's game service listening on a local socket. One way per message, one line
 * "key:value" each; the service's own lines are handed to the callback. No synchronous data.
 */
abstract class SocketVendorBridge extends VendorBridgeBase {
    private volatile LocalSocket mSocket;

    protected abstract String socketName();

    @Override
    protected boolean connect() throws Exception {
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(socketName()));
        if (!socket.isConnected()) {
            return false;
        }
        mSocket = socket;
        // The reader owns the input side for the life of the socket; inside the lambda, this is
        // the bridge, which is what onConnectionBroken receives.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    int split = line.indexOf(':');
                    // split > 0 drops lines with no colon or with an empty id: "5:on" becomes
                    // SuperResolution with the value "on", and an unlisted id arrives as UNKNOWN.
                    if (split > 0 && callback != null) {
                        VendorKey key = VendorKey.getVendorKey(Integer.parseInt(line.substring(0, split)));
                        callback.onUpdatePhoneInfo(key, line.substring(split + 1));
                    }
                }
            } catch (Exception e) {
                LogUtil.error("vendor socket read failed: " + e);
            }
            if (callback != null) {
                callback.onConnectionBroken(this);
            }
        }, "vendor-socket");
        // A daemon thread, so a read still blocked here does not keep the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    @Override
    public void updateGameInfo(int key, String value) {
        LocalSocket socket = mSocket;
        if (socket == null) {
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            // A newline ends each message, matching the line framing the reader uses: key 7 with
            // the value "x" sends "7:x\n".
            out.write((key + ":" + value + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            LogUtil.error("vendor socket write failed: " + e);
        }
    }
}
