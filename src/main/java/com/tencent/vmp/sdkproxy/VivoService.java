/*
 * Runs an Android bound service that talks to a local socket named "perfsdkmon" to track a
 * temperature value. onCreate connects first, then starts a receive thread and a timer thread, and
 * both threads start only if the connection succeeded. The timer thread sends a temperature
 * request every five seconds, and the receive thread parses each reply as JSON and stores it.
 * Clients bind through LocalBinder to get the service and read getTemperature. onDestroy sets the
 * stop flag and closes the socket.
 */
package com.tencent.vmp.sdkproxy;

import android.app.Service;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.tencent.vmp.GCallBack;
import com.tencent.vmp.GPicQuality;
import com.tencent.vmp.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class VivoService extends Service {
    private static final String TAG = VivoService.class.getSimpleName();
    private LocalSocket socket = null;
    private boolean connected = false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private PrintWriter writer = null;
    private Thread receiveThread = null;
    private Thread timerThread = null;
    private GCallBack callBack;

    /**
     * Volatile, so the timer thread sees the value that onDestroy sets on another thread.
     */
    private volatile boolean stopped = false;

    /**
     * Stays -1 until the first reply is parsed.
     */
    private int temperature = -1;

    private GPicQuality picQuality = null;

    public enum Command {
        /**
         * Sent as raw bytes with no line terminator.
         */
        GETTEMP("{\"10\": \"1\"}");

        private String command;

        private Command(String command) {
            this.command = command;
        }

        public String getContent() {
            return this.command;
        }
    }

    public class LocalBinder extends Binder {
        public VivoService getService() {
            return VivoService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectLocalSocket();
        startReceiveThread();
        startClientTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
        try {
            socket.close();
        } catch (IOException e) {
            LogUtil.log("VMPSDK", "onDestroy: close exception.");
        }
    }


    /**
     * Called only from parseContent on the receive thread.
     */
    private synchronized void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    private void connectLocalSocket() {
        socket = new LocalSocket();

        try {
            socket.connect(new LocalSocketAddress("perfsdkmon"));
            // This flag decides whether startReceiveThread and startClientTimer create their
            // threads.
            this.connected = socket.isConnected();
        } catch (IOException e) {
            this.connected = false;
            LogUtil.log("VMPSDK", "connectLocalSocket: exception.");
        }

        // Runs even when the connect failed, and an IOException here also clears connected.
        try {
            socket.setReceiveBufferSize(500000);
            socket.setSendBufferSize(500000);
            this.outputStream = socket.getOutputStream();
            this.inputStream = socket.getInputStream();
            this.writer = new PrintWriter(this.outputStream, true);
        } catch (IOException e) {
            this.connected = false;
            LogUtil.log("VMPSDK", "connectLocalSocket: get io exception.");
        }
    }

    public int getTemperature() {
        return temperature;
    }

    public void setCallBack(GCallBack callBack) {
        this.callBack = callBack;
    }

    private void parseContent(String content) {
        JSONObject jsonObject = null;
        try {
            // Malformed JSON is logged, and the previous temperature is kept.
            jsonObject = new JSONObject(content);
        } catch (JSONException e) {
            LogUtil.log("VMPSDK", "parseContent: exception.");
            return;
        }

        try {
            // For a reply {"1":"42"}, temperature becomes 42. A non-numeric value throws
            // NumberFormatException, which this catch does not handle, so it reaches the receive
            // thread's Throwable catch and ends that thread.
            setTemperature(Integer.parseInt(jsonObject.getString("1")));
        } catch (JSONException e) {
            LogUtil.log("VMPSDK", "parseContent: get temp exception.");
        }
    }

    // Polls the monitor socket for the temperature every 5 seconds.
    private void startClientTimer() {
        if (connected) {
            timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!stopped) {
                            // Sleeps before sending, so the first request goes out five seconds
                            // after start.
                            SystemClock.sleep(5000);
                            sendData(Command.GETTEMP.getContent());
                        }
                    } catch (Throwable e) {
                        LogUtil.log("VMPSDK", "run: startLocalSocketClientTimer exception.");
                    }
                }
            });

            timerThread.start();
        }
    }

    private void startReceiveThread() {
        if (connected) {
            receiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int avail = 0;
                        // Each read is parsed on its own, so a reply split across two reads, or
                        // two replies in one read, reaches parseContent as a partial or merged
                        // chunk.
                        byte buffer[] = new byte[1024];

                        while (-1 != avail) {
                            avail = inputStream.read(buffer);
                            // A return of -1 means end of stream, which ends the thread.
                            if (avail == -1) {
                                break;
                            }
                            String content = new String(buffer, 0, avail, "UTF-8");
                            parseContent(content);
                        }
                    } catch (Throwable e) {
                        LogUtil.log("VMPSDK", "run: IOException.");
                    }
                }
            });

            receiveThread.start();
        }
    }

    /**
     * Public, so bound clients can send arbitrary commands. It writes UTF-8 bytes without a flush
     * or delimiter, and an IOException is logged and the data dropped.
     */
    public void sendData(String content) {
        try {
            outputStream.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            LogUtil.log("VMPSDK", "sendDataToLocalSocketServer: exception.");
        }
    }
}
