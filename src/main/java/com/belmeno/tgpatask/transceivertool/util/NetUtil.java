/*
 * Reads the device's connection type and address families, resolves host names with the system
 * resolver, and runs UDP and TCP probes that time each send and reply. No method throws: lookups
 * log and answer "NONE", "" or an empty list, and the probes return the samples gathered before a
 * failure. The probes block the calling thread for up to their timeouts and sleeps.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.model.NetworkData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * Network helpers: the access type and IP stack of the device, DNS, and the UDP and TCP probes.
 */
public class NetUtil {
    private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$");

    /** "WIFI", "2G", "3G", "4G", "5G", "MOBILE", "ETHERNET", "OTHER", or "NONE" without a network. */
    @SuppressWarnings("deprecation")
    public static String getNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "WIFI";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ETHERNET";
                case ConnectivityManager.TYPE_MOBILE:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            return "2G";
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                            return "4G";
                        case TelephonyManager.NETWORK_TYPE_NR:
                            return "5G";
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            return "MOBILE";
                        // Any other known subtype, such as UMTS, HSPA or EVDO, falls to 3G; only
                        // UNKNOWN gives "MOBILE".
                        default:
                            return "3G";
                    }
                default:
                    return "OTHER";
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "getNetworkState failed: " + e);
            return "NONE";
        }
    }

    /** "INET4", "INET6" or "INET4INET6" by the global addresses the device holds; "" when none. */
    public static String getNetworkProtocol() {
        boolean v4 = false;
        boolean v6 = false;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress() || addr.isLinkLocalAddress()) {
                        continue;
                    }
                    // The flags only ever turn on, so one address of a family on any interface is
                    // enough.
                    v4 |= addr instanceof Inet4Address;
                    v6 |= addr instanceof Inet6Address;
                }
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "getNetworkProtocol failed: " + e);
        }
        return (v4 ? "INET4" : "") + (v6 ? "INET6" : "");
    }

    public static boolean isIPv4(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /** The addresses the system resolver gives for host; empty when it gives none. */
    public static ArrayList<String> getIPByLocalDns(String host) {
        ArrayList<String> ips = new ArrayList<>();
        try {
            // An IP literal comes back as itself without a lookup; a failed lookup leaves the list
            // empty.
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                ips.add(addr.getHostAddress());
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("resolve %s failed: %s", host, e));
        }
        return ips;
    }

    /** The device's first non-loopback IPv4 address, or "". */
    public static String getInnerIPAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    // Interfaces come in the system's order, so with Wi-Fi and mobile both up,
                    // that order picks the address. Unlike getNetworkProtocol, this check does not
                    // skip link-local IPv4 addresses.
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "getInnerIPAddress failed: " + e);
        }
        return "";
    }

    /**
     * Sends count datagrams of content to ip:port, intervalMs apart, each waiting timeoutMs for a
     * reply. One sample per datagram; empty when no socket can be had.
     */
    public static ArrayList<NetworkData> sendUDPClient(String ip, int port, int count, String content, int timeoutMs, int intervalMs) {
        ArrayList<NetworkData> results = new ArrayList<>();
        byte[] payload = content.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            // The timeout bounds each receive. connect fixes the peer, so datagrams from other
            // senders are not delivered to this socket.
            socket.setSoTimeout(timeoutMs);
            socket.connect(new InetSocketAddress(ip, port));
            byte[] inData = new byte[1024];
            for (int i = 0; i < count; i++) {
                long start = System.currentTimeMillis();
                long sendTime = 0;
                try {
                    socket.send(new DatagramPacket(payload, payload.length));
                    // sendTime covers only handing the datagram to the system; the second figure
                    // runs from before the send to the reply, i.e. the round trip.
                    sendTime = System.currentTimeMillis() - start;
                    socket.receive(new DatagramPacket(inData, inData.length));
                    results.add(new NetworkData(true, sendTime, System.currentTimeMillis() - start));
                } catch (Exception e) {
                    // A receive timeout or failed send gives a failed sample with round trip -1;
                    // sendTime stays 0 when send itself failed.
                    results.add(new NetworkData(false, sendTime, -1));
                }
                // The pause follows every round, the last one included, so count 5 at 1000 ms
                // lasts at least 5 s. An interrupt here ends the loop through the outer catch,
                // keeping the samples so far.
                Thread.sleep(intervalMs);
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("udp probe %s:%d failed: %s", ip, port, e));
        }
        return results;
    }

    /**
     * Connects to ip:port and sends content count times, each waiting for a reply. Entry 0 is
     * the connect time in ms; each further entry is "sendMs;recvMs", recvMs "-1" when no reply came.
     * Empty when the connection fails.
     */
    public static ArrayList<String> sendTCPClient(String ip, int port, int count, String content) {
        ArrayList<String> results = new ArrayList<>();
        byte[] payload = content.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket()) {
            long start = System.currentTimeMillis();
            // ConfigConsts.MAX_SOCKTIME bounds the connect, and the same limit later bounds each
            // read; a refused or timed-out connect leaves the list empty.
            socket.connect(new InetSocketAddress(ip, port), ConfigConsts.MAX_SOCKTIME);
            results.add(String.valueOf(System.currentTimeMillis() - start));
            socket.setSoTimeout(ConfigConsts.MAX_SOCKTIME);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            byte[] inData = new byte[1024];
            for (int i = 0; i < count; i++) {
                long sendStart = System.currentTimeMillis();
                // A failed write is not caught per round: it ends the loop through the outer
                // catch, keeping the entries so far.
                out.write(payload);
                out.flush();
                long sendTime = System.currentTimeMillis() - sendStart;
                String recvTime;
                try {
                    // read answers -1 once the peer has closed the stream. One read takes whatever
                    // bytes have arrived, so a reply split across packets is timed by its first
                    // part; recvMs counts from before the write.
                    recvTime = in.read(inData) < 0 ? "-1" : String.valueOf(System.currentTimeMillis() - sendStart);
                } catch (Exception e) {
                    recvTime = "-1";
                }
                // Example: a 3 ms write and a reply 42 ms after it began give "3;42"; a timed-out
                // read gives "3;-1".
                results.add(sendTime + ";" + recvTime);
            }
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("tcp probe %s:%d failed: %s", ip, port, e));
        }
        return results;
    }
}
