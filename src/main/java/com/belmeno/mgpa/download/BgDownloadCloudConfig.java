/*
 * Immutable pre-download rules. Each getter returns the value the constructor was given, with no
 * conversion.
 */
package com.belmeno.mgpa.download;

/**
 * The pre-download rules built from the cloud config, in the units the helper uses (ms, bytes).
 */
public class BgDownloadCloudConfig {
    /**
     * 72 h in ms: 72 × 3600 × 1000 = 259,200,000.
     */
    private static final long DEFAULT_OVERDUE_MS = 72 * 3600 * 1000L;

    private final String whoCtrl;
    private final int minBattery;
    private final boolean needWifi;
    private final long fileOverdueTime;
    private final long spaceLimitation;

    public BgDownloadCloudConfig(String whoCtrl, boolean enablePreDownload, boolean enableNotify, int minBattery,
                                 boolean needWifi, long fileOverdueTime, boolean callbackOpen,
                                 boolean bgPreDownloadOpen, long spaceLimitation, String extraConfig) {
        this.whoCtrl = whoCtrl;
        this.minBattery = minBattery;
        this.needWifi = needWifi;
        this.fileOverdueTime = fileOverdueTime;
        this.spaceLimitation = spaceLimitation;
    }

    /**
     * Before any cloud config: nobody controls downloads, files expire after 72 h, no space limit.
     */
    public static BgDownloadCloudConfig createDefaultConfig() {
        // Defaults are control "none", minimum battery 0, Wi-Fi required and space limit -1. The
        // boolean switches are all false and the extra config is empty.
        return new BgDownloadCloudConfig("none", false, false, 0, true, DEFAULT_OVERDUE_MS,
                false, false, -1L, "");
    }

    public String getWhoCtrl() {
        return whoCtrl;
    }

    public int getMinBattery() {
        return minBattery;
    }

    public boolean isNeedWifi() {
        return needWifi;
    }

    /**
     * In milliseconds; the default is DEFAULT_OVERDUE_MS.
     */
    public long getFileOverdueTime() {
        return fileOverdueTime;
    }

    /**
     * In bytes; -1 is the default's no-limit value.
     */
    public long getSpaceLimitation() {
        return spaceLimitation;
    }
}
