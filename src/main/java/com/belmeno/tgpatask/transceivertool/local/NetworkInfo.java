/*
 * Measures network quality toward one host with three independent background probes: round-trip
 * delay plus packet loss, UDP download rate, and HTTP download bandwidth. Each start method spawns
 * a thread that resolves the host to an address, resets that probe's counters and runs a blocking
 * probe that writes its results into fields of this instance. The matching stop method clears the
 * run flag the probe loops poll and interrupts the thread. Results are read afterwards through the
 * getters and the two generate methods, which compute averages from those shared fields. The
 * static flags choose between a native ping and plain UDP echoes, and whether loss is measured at
 * all.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class NetworkInfo {

    /**
     * Static, so shared by every instance: when true, delay and loss samples come from
     * NativeManager ping instead of UDP round trips.
     */
    public static boolean icmpAvailable = false;
    /**
     * When false, udpDetectDelay skips its loss phase, detectSendNum stays 0 and getAvgLoss
     * returns -1.
     */
    public static boolean lossDetectAvailable = false;
    private Thread _detectBandwidthThread;
    private Thread _detectNetThread;
    private Thread _detectRateThread;
    private String _ip = "";
    /**
     * Only udpDetectRate uses this, as the request datagram length; it must hold the 4 header
     * bytes plus the decimal millisecond timestamp, or the copy throws and the rate comes out -1.
     */
    private int _size = 32;
    /**
     * Number of delay samples and of loss packets; 0 skips both phases.
     */
    private int _count = 16;
    /**
     * Time window in ms for both rate probes, also the socket timeout in udpDetectRate and sent to
     * the rate server as a 16-bit value.
     */
    private int _duration = 500;
    /**
     * Per-sample receive timeout in ms for UDP echoes, and the timeout handed to the native ping.
     */
    private int _sotimeout = 200;
    /**
     * One entry per delay sample: positive ms, -1 for a failed or timed-out sample, -10 for the
     * native ping error marker.
     */
    private ArrayList<Integer> _delayList = new ArrayList<Integer>();

    /**
     * False while a delay run is in progress and true once udpDetectDelay returns; the two loss
     * flags are toggled by SendPkg and ReceivePkg around their work.
     */
    public boolean _delayDetectMainThreadFlag = false;
    public boolean _udpDetectLossThreadSendFlag = false;
    public boolean _udpDetectLossThreadRecvFlag = false;

    private String _clientIp = "";
    /**
     * Address resolved by whichever start thread ran last; used in logs and in both generate
     * strings.
     */
    private String _realIp = "";
    /**
     * Loss counters, written by the delay thread on the ping path and by the SendPkg and
     * ReceivePkg threads on the UDP path.
     */
    private long detectSendNum = 0, detectRecvNum = 0;
    /**
     * Results in kbit/s, -1 when no time elapsed.
     */
    private long _rate = -1, _bandwidth = -1;
    /**
     * Running totals refreshed inside the receive loops so a caller can read progress before the
     * probe ends.
     */
    private long rateTotalNum = 0, rateTotalTime = 0;
    private long bandwidthTotalNum = 0, bandwidthTotalTime = 0;

    /**
     * Run flags polled by the probe loops; each start sets its flag true and each stop sets it
     * false.
     */
    private boolean delayCanRunable = true;
    private boolean rateCanRunable = true;
    private boolean bandwidthCanRunable = true;

    /**
     * Receive buffer length; a longer datagram is truncated to this size, so rate totals count at
     * most 1024 bytes per packet.
     */
    private final int DEFAULTRECEIVEBUFFERSIZE = 1024;
    /**
     * UDP ports of the rate and echo servers; the HTTP bandwidth probe uses port 42000 written
     * into its URL.
     */
    private final int RATEPORT = 41000;
    private final int UDPPORT = 40000;
    private final int sendPkgInterval = 5;/*定义发包间隔，5ms*/
    private final int receiveWaitTime = 3000;/*定义丢包测试接收包超时， 超时时间 3000ms*/
    /**
     * Payload sent unchanged by every UDP delay and loss packet and passed as the native ping
     * payload.
     */
    private byte[] contentBytes = new byte[] { (byte) 0x09, 0x00, 0x09, 0x00, 0x0a, 0x00, 0x00, 0x00, 0x0a, 0x00, 0x00, 0x00, 0x50, 0x10, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, (byte) 0x86, 0x47, (byte) 0xf3, 0x13 };

    public NetworkInfo(String ip, int size, int count, int duration, int sotimeout) {
        this._ip = ip;
        this._size = size;
        this._count = count;
        this._duration = duration;// 检测周期设置
        this._sotimeout = sotimeout;// 检测数据包超时时间
    }


    /**
     * Streams the testdownload resource from port 42000 for about _duration ms and returns the
     * rate in kbit/s.
     */
    private long httpDetectRate(String ip, int netsize) {
        long beginTime = System.currentTimeMillis(), endTime = System.currentTimeMillis();
        int loopIndex = 0;
        long revCount = 0;
        try {
            String url = null;
            url = String.format("http://%s:42000/testdownload", ip);
            URL speedUrl = new URL(url);
            URLConnection conn = speedUrl.openConnection();
            InputStream bis = new BufferedInputStream(conn.getInputStream());
            int rev = 0;
            byte[] receivebytes = new byte[DEFAULTRECEIVEBUFFERSIZE];
            // The clock restarts here, after getInputStream has connected, so connection setup is
            // left out of the measured time.
            beginTime = System.currentTimeMillis();
            // The run flag is only checked between reads, so a stop takes effect once the current
            // read returns.
            while (bandwidthCanRunable && (rev = bis.read(receivebytes)) != -1) {
                revCount += rev;
                endTime = System.currentTimeMillis();
                if (endTime - beginTime > _duration) {
                    break;
                }
                // Updated only before the break, so the totals keep the last in-window values
                // while revCount also holds the chunk that crossed the window.
                this.bandwidthTotalNum = revCount;
                this.bandwidthTotalTime = endTime - beginTime;
                ++loopIndex;
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // If connecting fails, both times still hold the values taken at entry, normally equal, so
        // the result is -1.
        long re = endTime - beginTime;
        LogUtil.i(ConfigConsts.LOG_TAG,
                String.format("[NetworkInfo.httpDetectRate]%s count=%d(循环次数),cost=%d(ms), total=%d(byte)", this._realIp, loopIndex, re, revCount));
        // Integer arithmetic: 64000 bytes over 500 ms gives 512000 bits, 500 after /1024, 500000
        // after *1000 and 1000 kbit/s; truncation happens at the /1024 step.
        return re > 0 ? revCount * 8 / 1024 * 1000 / re : -1;
    }

    /**
     * Big-endian 16-bit encoding: 500 (0x01F4) becomes 0x01, 0xF4; callers cast to short, so only
     * the low 16 bits survive.
     */
    private static byte[] intToBytesBig(short value) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((value >> 8) & 0xff);
        bytes[1] = (byte) (value & 0xff);
        return bytes;
    }

    /**
     * Collects _count delay samples into _delayList, then optionally measures loss; returns -1
     * when stopped mid-way and 0 otherwise, since the results live in fields.
     */
    private long udpDetectDelay(String ip, int netsize) {
        DatagramPacket outPacket = new DatagramPacket(contentBytes, contentBytes.length);
        InetSocketAddress SendAddr = new InetSocketAddress(ip, UDPPORT);
        DatagramPacket inPacket = null;
        byte[] inDatas = new byte[DEFAULTRECEIVEBUFFERSIZE];
        inPacket = new DatagramPacket(inDatas, DEFAULTRECEIVEBUFFERSIZE);

        for (int i = 0; i < _count; i++) {
            try {
                if (!delayCanRunable) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", ip));
                    return -1;
                }
                // icmp动态延时测试
                if (icmpAvailable) {
                    // One ping per sample; a reply such as "12.345;" has its semicolons removed
                    // and is cut at the dot, giving 12 ms, while "0.8;" gives 0, which getAvgDelay
                    // ignores.
                    String result = NativeManager.getInstance().ping(ip, contentBytes, 1, 5, _sotimeout);
                    if (result != null && result.contains(";") && result.contains(".")) {
                        int re = Integer.parseInt(result.replaceAll(";", "").split("\\.")[0]);
                        _delayList.add(re);
                    }
                    else if (result != null && result.contains("-10")) {
                        _delayList.add(-10);
                    }
                    else {
                        _delayList.add(-1);
                    }
                }
                else {
                    // A new socket is opened for each sample and closed after it.
                    DatagramSocket socket = new DatagramSocket();
                    try {
                        socket.setSoTimeout(_sotimeout);
                        // A fresh socket is never connected; connecting makes receive accept only
                        // datagrams from the echo server.
                        if (!socket.isConnected()) {
                            socket.connect(SendAddr);
                        }
                        socket.send(outPacket);
                        // Timing starts after send returns, so the sample covers the wait for the
                        // reply; a timeout throws and is recorded as -1 below.
                        long startTime = System.currentTimeMillis();
                        socket.receive(inPacket);
                        long openTime = System.currentTimeMillis();
                        _delayList.add((int) (openTime - startTime));
                    }
                    finally {
                        socket.close();
                    }
                }
            }
            catch (Exception e2) {
                _delayList.add(-1);
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", ip, e2.toString()));
            }
        }

        if (_count > 0 && lossDetectAvailable) {
            if (icmpAvailable) {
                // Sends _count pings 5 ms apart; detectSendNum is set to _count whatever the
                // outcome, so a failed ping leaves detectRecvNum at 0 and loss at 1.0.
                String result = NativeManager.getInstance().ping(ip, contentBytes, _count, sendPkgInterval, _sotimeout);
                this.detectSendNum = this._count;
                if (result != null && result.contains(";") && result.contains(".")) {
                    // The last character is cut before splitting, so "1.5;2.0;" yields two
                    // entries; each one that parses to zero or more counts as a reply.
                    result = result.substring(0, result.length() - 1);
                    for (String strlatency : result.split(";")) {
                        float time = Float.parseFloat(strlatency);
                        if (time >= 0.0F)
                            this.detectRecvNum++;
                    }
                }
                else if (result != null && result.contains("-10")) {
                    LogUtil.e(ConfigConsts.LOG_TAG, "[NetworkInfo.udpDetectDelay]detect loss by icmp error so return -10");
                }
                else {
                    LogUtil.e(ConfigConsts.LOG_TAG, "[NetworkInfo.udpDetectDelay]detect loss by icmp unknow error, detetc result:" + result);
                }
            }
            else {
                try {
                    // One connected socket is shared: SendPkg sends on it while ReceivePkg
                    // receives on it and closes it when done.
                    DatagramSocket upsocket = new DatagramSocket();
                    upsocket.setSoTimeout(_sotimeout);
                    if (!upsocket.isConnected()) {
                        upsocket.connect(SendAddr);
                    }
                    SendPkg sendPkg = new SendPkg();
                    sendPkg.setUdpSocket(upsocket);
                    new Thread(sendPkg).start();

                    ReceivePkg receivePkg = new ReceivePkg();
                    receivePkg.setUdpSocket(upsocket);
                    new Thread(receivePkg).start();

                    // Polls every 100 ms at most _count * 2 times, about 3.2 s for 16 packets,
                    // close to ReceivePkg's 3080 ms window; after the last poll it returns without
                    // waiting further.
                    for (int i = 0; i < _count * 2; i++) {
                        if (!delayCanRunable) {
                            LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false", ip));
                            return -1;
                        }
                        if (receivePkg.getTaskStatus()) {
                            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s receive pkg task has done", ip));
                            return 0;
                        }
                        // An interrupt from stopDelayDetect makes this sleep throw; the catch
                        // below logs it and the method returns 0.
                        Thread.sleep(100);
                    }
                }
                catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", ip, e.toString()));
                }
            }
        }
        return 0;
    }

    /**
     * Sends one request datagram to the rate server, then counts the bytes of the datagrams that
     * come back within _duration ms and returns kbit/s.
     */
    private long udpDetectRate(String ip, int netsize) {
        DatagramSocket socket = null;
        int loopIndex = 0;
        long receiveTotal = 0;
        long nStartTime = System.currentTimeMillis();
        long nEndTime = System.currentTimeMillis();
        byte[] inDatas = new byte[DEFAULTRECEIVEBUFFERSIZE];
        DatagramPacket pck = null;

        try {
            socket = new DatagramSocket();
            // With the timeout equal to the window, a server that stops sending ends the loop with
            // an exception after _duration ms, and the bytes counted so far are still reported.
            socket.setSoTimeout(_duration);
            InetSocketAddress speedSvr = new InetSocketAddress(ip, RATEPORT);

            // Layout: bytes 0-1 hold netsize, bytes 2-3 hold _duration, both big-endian, then the
            // ASCII millisecond timestamp, zeros after it; netsize 32 and duration 500 start 00 20
            // 01 F4.
            byte[] sbuf = new byte[netsize];
            byte[] sizeins = intToBytesBig((short) netsize);
            sbuf[0] = sizeins[0];
            sbuf[1] = sizeins[1];
            sizeins = intToBytesBig((short) _duration);
            sbuf[2] = sizeins[0];
            sbuf[3] = sizeins[1];
            byte[] ins = String.valueOf(System.currentTimeMillis()).getBytes();
            System.arraycopy(ins, 0, sbuf, 4, ins.length);

            pck = new DatagramPacket(sbuf, netsize);
            if (!socket.isConnected()) {
                socket.connect(speedSvr);
            }
            socket.send(pck);
            // The window starts after the request is sent, matching httpDetectRate.
            nStartTime = System.currentTimeMillis();
            nEndTime = nStartTime;
            while (rateCanRunable) {
                DatagramPacket pack = new DatagramPacket(inDatas, DEFAULTRECEIVEBUFFERSIZE);
                socket.receive(pack);
                nEndTime = System.currentTimeMillis();
                receiveTotal += pack.getLength();
                // A packet arriving after the window still adds to receiveTotal but not to
                // rateTotalNum.
                if (nEndTime - nStartTime > _duration)
                    break;
                this.rateTotalNum = receiveTotal;
                this.rateTotalTime = nEndTime - nStartTime;
                ++loopIndex;
            }
        }
        catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectRate]ip=%s %s", ip, e.toString()));
        }
        finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            }
            catch (Exception e1) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectRate]ip=%s %s", ip, e1.toString()));
            }
        }
        long re = nEndTime - nStartTime;
        LogUtil.i(ConfigConsts.LOG_TAG,
                String.format("[NetworkInfo.udpDetectRate]%s count=%d cost=%d total=%d", this._realIp, loopIndex, re, receiveTotal));
        // Same formula as httpDetectRate: 64000 bytes over 500 ms gives 1000 kbit/s, and no
        // elapsed time gives -1.
        return re > 0 ? receiveTotal * 8 / 1024 * 1000 / re : -1;
    }

    public String generateDetail() {
        // The ArrayList prints in bracket form, for example [12, -1, 15], followed by a
        // terminating semicolon.
        return String.format("%s %s %s %s;", this._ip, this._realIp, this._clientIp, this._delayList);
    }

    public String generateResult() {
        // Delay with two decimals and loss with four; an unavailable value prints as -1.00 or
        // -1.0000.
        return String.format("%s %s %.2f %.4f", this._ip, this._realIp, getAvgDelay(), getAvgLoss());
    }

    /**
     * Float version of the rate formula over the in-window totals: 64000 bytes in 500 ms gives
     * 1000.0, and zero time gives -1.
     */
    public float getAvgBandwidth() {
        float re = -1;
        if (this.bandwidthTotalTime > 0) {
            re = this.bandwidthTotalNum * 8.0F / 1024.0F * 1000.0F / this.bandwidthTotalTime;
        }
        else {
            LogUtil.i(ConfigConsts.LOG_TAG,
                    String.format("[NetworkInfo.getAvgBandwidth] bandwidthTotalNum=%d,bandwidthTotalTime=%d", this.bandwidthTotalNum, this.bandwidthTotalTime));
        }
        return re;
    }

    /**
     * Averages only positive samples, so -1, -10 and 0 are left out: [10, -1, 20, 0] gives 30 / 2
     * = 15.0; with no positive sample the result is -1.
     */
    public float getAvgDelay() {
        int sum = 0, count = 0;
        for (int val : _delayList) {
            if (val > 0) {
                sum += val;
                count++;
            }
        }

        if (sum == 0) {
            return -1;
        }

        return count > 0 ? (float) sum / (float) count : -1;
    }

    /**
     * Loss ratio (sent - received) / sent, e.g. 16 sent and 12 received gives 0.25. -1 when
     * nothing was sent or replies exceed sends, which can happen since the counters are shared
     * with the threads of an earlier run.
     */
    public float getAvgLoss() {
        float re = -1;
        if ((this.detectSendNum > 0) && (this.detectSendNum >= this.detectRecvNum)) {
            re = (float) (this.detectSendNum - this.detectRecvNum) / (float) this.detectSendNum;
        }
        else {
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.getAvgLoss] detectSendNum=%d,detectRecvNum=%d", this.detectSendNum, this.detectRecvNum));
        }

        return re;
    }

    public String getClientIp() {
        return _clientIp;
    }

    public String getIp() {
        return _ip;
    }

    public String getRealIp() {
        return this._realIp;
    }

    /**
     * False before any run and from the start of each delay run until udpDetectDelay returns; a
     * failed host lookup leaves it unchanged.
     */
    public boolean isFinishDetect() {
        return _delayDetectMainThreadFlag;
    }

    /**
     * Each call creates a new thread and replaces the stored one, so a later stop interrupts only
     * the latest thread.
     */
    public void startBandwidthDetect() {
        this.bandwidthCanRunable = true;
        final String threadname = String.format("transceiverDetectBandwidthThread_%s", this._ip);
        _detectBandwidthThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                }
                catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startBandwidthDetect] parse ip error:%s", e.toString()));
                    return;
                }
                bandwidthTotalNum = 0;
                bandwidthTotalTime = 0;
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr start", _realIp));
                _bandwidth = httpDetectRate(_realIp, _size);
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr end", _realIp));
            }
        }, threadname);
        _detectBandwidthThread.start();
    }

    /**
     * The finish flag, sample list and loss counters are reset only after the lookup succeeds and
     * before probing, so readers never mix two runs' samples.
     */
    public void startDelayDetect() {
        final String threadname = String.format("transceiverDetectNetThread_%s", this._ip);
        this.delayCanRunable = true;
        _detectNetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(ConfigConsts.LOG_TAG, "[NetworkInfo.startDelayDetect] detect speedSvr start");
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                }
                catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startDelayDetect] parse ip[%s] error:%s", _ip, e.toString()));
                    return;
                }
                _delayDetectMainThreadFlag = false;
                _delayList.clear();
                detectSendNum = 0;
                detectRecvNum = 0;
                udpDetectDelay(_realIp, _size);
                _delayDetectMainThreadFlag = true;
                LogUtil.i(ConfigConsts.LOG_TAG, "[NetworkInfo.startDelayDetect] detect speedSvr end");
            }
        }, threadname);
        _detectNetThread.start();
    }

    /**
     * Like the other starts, rateCanRunable is set here, so a start after stopRateDetect runs the
     * receive loop again.
     */
    public void startRateDetect() {
        final String threadname = String.format("transceiverDetectRateThread_%s", this._ip);
        this.rateCanRunable = true;
        _detectRateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                }
                catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startRateDetect] parse ip error:%s", e.toString()));
                    return;
                }
                rateTotalNum = 0;
                rateTotalTime = 0;
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr start", _realIp));
                _rate = udpDetectRate(_realIp, _size);
                LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr end", _realIp));
            }
        }, threadname);
        _detectRateThread.start();
    }

    /**
     * The flag is seen at the loop's next check; the interrupt is sent only while the thread is
     * alive.
     */
    public void stopBandwidthDetect() {
        this.bandwidthCanRunable = false;
        if (_detectBandwidthThread != null && _detectBandwidthThread.isAlive()) {
            _detectBandwidthThread.interrupt();
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.stopBandwidthDetect] interrupu[%s] bandwidthSvr thread", _realIp));
        }
    }

    /**
     * The flag also stops the SendPkg and ReceivePkg loops, which poll delayCanRunable themselves.
     */
    public void stopDelayDetect() {
        this.delayCanRunable = false;
        if (_detectNetThread != null && _detectNetThread.isAlive()) {
            _detectNetThread.interrupt();
        }

    }

    public void stopRateDetect() {
        this.rateCanRunable = false;
        if (_detectRateThread != null && _detectRateThread.isAlive()) {
            _detectRateThread.interrupt();
            LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.stopRateDetect] interrupu[%s] rateSvr thread", _realIp));
        }
    }

    /**
     * Receives loss replies until _count have arrived, the window ends or the delay probe is
     * stopped, then closes the shared socket.
     */
    private class ReceivePkg implements Runnable {

        private DatagramSocket udpSocket;
        private boolean delaytaskDone = false;

        boolean getTaskStatus() {
            return this.delaytaskDone;
        }

        void setUdpSocket(DatagramSocket sock) {
            this.udpSocket = sock;

        }

        @Override
        public void run() {
            _udpDetectLossThreadRecvFlag = false;
            byte[] inDatas = new byte[1024];
            DatagramPacket inPacket = new DatagramPacket(inDatas, 1024);

            // Window covers the send time plus a 3000 ms grace: 16 packets at 5 ms give 3080 ms.
            long receiveEndTime = System.currentTimeMillis() + _count * sendPkgInterval + receiveWaitTime;
            long currTime = System.currentTimeMillis();
            int count = 0;
            while (currTime < receiveEndTime) {
                // The loop ends early once detectRecvNum reaches _count.
                if (detectRecvNum < _count) {
                    count++;
                    if (!delayCanRunable) {
                        LogUtil.i(ConfigConsts.LOG_TAG, String.format(
                                "[NetworkInfo.ReceivePkg] interrupt[%s] delaySvr thread, stop receive pkg,loop %d times,has receive %d[%d] pkgs", _ip, count,
                                detectRecvNum, _count));
                        delaytaskDone = true;
                        return;
                    }

                    try {
                        // Each receive is bounded by the socket timeout _sotimeout, so the loop
                        // regularly re-checks the clock and the run flag.
                        udpSocket.receive(inPacket);
                        // Any datagram from the server counts; replies are not matched to
                        // particular sends.
                        detectRecvNum++;
                    }
                    catch (Exception e) {
                        LogUtil.i(ConfigConsts.LOG_TAG, String.format("at the [%d] time, receive ERROR:%s", count, e.toString()));
                    }
                }
                else {
                    break;
                }
                currTime = System.currentTimeMillis();
            }

            try {
                if (udpSocket != null) {
                    udpSocket.close();
                }
            }
            catch (Exception e) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.udpDetectDelay]ip=%s %s", _ip, e.toString()));
            }

            // Set on every exit path, which lets the polling loop in udpDetectDelay return early.
            delaytaskDone = true;
            _udpDetectLossThreadRecvFlag = true;
        }
    }

    /**
     * Sends _count copies of the payload 5 ms apart on the shared socket, counting each successful
     * send in detectSendNum.
     */
    private class SendPkg implements Runnable {

        private DatagramSocket udpSocket;

        void setUdpSocket(DatagramSocket sock) {
            this.udpSocket = sock;
        }

        @Override
        public void run() {
            _udpDetectLossThreadSendFlag = false;
            DatagramPacket outPacket = new DatagramPacket(contentBytes, contentBytes.length);
            int i = 0;
            for (i = 0; i < _count; i++) {
                if (!delayCanRunable) {
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format("[NetworkInfo.SendPkg] interrupt[%s] delaySvr thread, stop send pkg,has send %d[%d] pkgs",
                            _ip, i, _count));
                    // An early return leaves _udpDetectLossThreadSendFlag false.
                    return;
                }
                else {
                    try {
                        udpSocket.send(outPacket);
                        // Only successful sends are counted; a failed send also skips the pause
                        // before the next one.
                        detectSendNum++;
                        Thread.sleep(sendPkgInterval);
                    }
                    catch (Exception e) {
                        LogUtil.i(ConfigConsts.LOG_TAG, String.format("[%s]send pkg fail:%s", _ip, e.toString()));
                    }
                }

            }
            LogUtil.i(ConfigConsts.LOG_TAG,
                    String.format("[NetworkInfo.SendPkg] nomal done [%s] delaySvr thread, done send pkg,has send %d[%d] pkgs", _ip, i, _count));
            _udpDetectLossThreadSendFlag = true;
        }

    }
}
