/*
 * A caller sets only the values it needs on a Builder and calls build(). Unset values take the
 * Builder's defaults: 16 packets of 32 bytes, a 200 ms socket timeout, a 5000 ms wait, a 500 ms
 * duration, an empty session id and no ips. Every field is fixed after build except the contents
 * of the ips list, which is the same list object that was passed to Builder.ips.
 */
package com.belmeno.tgpatask.transceivertool.json;

import java.util.ArrayList;

/**
 * What the game asks a network measurement for: target ips, packet count and size (bytes), socket
 * timeout, wait time and duration (ms), and its session id.
 */
public class NetworkInfoParam {
    private final int count;
    private final int size;
    private final int sotimeout;
    private final int waittime;
    private final int duration;
    private final String localSessionId;
    private final ArrayList<String> ips;

    private NetworkInfoParam(Builder builder) {
        count = builder.count;
        size = builder.size;
        sotimeout = builder.sotimeout;
        waittime = builder.waittime;
        duration = builder.duration;
        localSessionId = builder.localSessionId;
        ips = builder.ips;
    }

    public int getCount() {
        return count;
    }

    public int getSize() {
        return size;
    }

    public int getSotimeout() {
        return sotimeout;
    }

    public int getWaittime() {
        return waittime;
    }

    public int getDuration() {
        return duration;
    }

    public String getLocalSessionId() {
        return localSessionId;
    }

    public ArrayList<String> getIps() {
        return ips;
    }

    /**
     * Each setter returns the builder, so calls chain. No value is range-checked, so a count of 0
     * or a negative timeout is kept as given.
     */
    public static class Builder {
        private int count = 16;
        private int size = 32;
        private int sotimeout = 200;
        private int waittime = 5000;
        private int duration = 500;
        private String localSessionId = "";
        private ArrayList<String> ips = new ArrayList<>();

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder sotimeout(int sotimeout) {
            this.sotimeout = sotimeout;
            return this;
        }

        public Builder waittime(int waittime) {
            this.waittime = waittime;
            return this;
        }

        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder localSessionId(String localSessionId) {
            this.localSessionId = localSessionId;
            return this;
        }

        public Builder ips(ArrayList<String> ips) {
            // A null list becomes a new empty list, so getIps never returns null. A non-null list
            // is kept by reference.
            this.ips = ips == null ? new ArrayList<String>() : ips;
            return this;
        }

        /**
         * Each build copies the builder's current values, so one Builder can make several params,
         * all sharing the same ips list.
         */
        public NetworkInfoParam build() {
            return new NetworkInfoParam(this);
        }
    }
}
