/*
 * Keeps one lazily created instance that holds a current sequence id of 16 random characters.
 * getCurrentSeqId builds the id on first use and returns the same value until generateNewSeqId
 * replaces it. The constructor and each generation also retry the game id and device id lookups
 * while those values are still unset.
 */
package com.tencent.imsdk.android.tools;

import android.app.Activity;

import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.concurrent.atomic.AtomicLong;

public class SeqIdGenerator {
    private static final int MAX_RETRY_COUNT = 10;
    private static final long MAX_SEQ = 420000000L;
    private static final int MAX_SEQ_ID_LENGTH = 16;

    private static SeqIdGenerator instance;

    private final AtomicLong seq = new AtomicLong(1);
    private int gameId = 0;
    private String deviceId = "";
    private String currentSeqId = "";

    private SeqIdGenerator() {
        // try get gameid & deviceid
        updateGameIdIfNeed();
        updateDeviceIdIfNeed();
    }

    /**
     * Synchronized, so threads racing on the first call get one shared instance.
     */
    public synchronized static SeqIdGenerator getInstance() {
        if (instance == null) {
            instance = new SeqIdGenerator();
        }
        return instance;
    }

    private String getRandomStringFromDeviceId() {
        // strip dashes, then take a random 10-char slice
        String processedString = deviceId.replace("-", "");
        // If the slice lookup throws, the fallback below can still take 10 characters, because
        // this branch is only passed when more than 10 remain.
        if (processedString.length() <= 10) {
            return processedString;
        }
        try {
            int startIndex = (int) RandomUtils.generateRandomLong(processedString.length() - 10);
            return processedString.substring(startIndex, startIndex + 10);
        } catch (Exception e) {
            IMLogger.e("generate random string from device id failed: " + e.getMessage());
        }
        // return first 10 char
        return processedString.substring(0, 10);
    }

    private void updateDeviceIdIfNeed() {
        if (!T.ckIsEmpty(deviceId)) {
            return;
        }
        Activity context = T.mGlobalActivityUpToDate;
        // With no activity yet, deviceId keeps its old value, so a later call to this method tries
        // again.
        if (context == null) {
            return;
        }
        String installId = DeviceUtils.getInstallId(context);
        if (installId != null) {
            deviceId = installId;
        }
    }

    private void updateGameIdIfNeed() {
        if (gameId != 0) {
            return;
        }

        // A result of 0 leaves the guard above open, so the next call repeats the lookup.
        gameId = IMSDKConfig.getOrMetaData("IMSDK_GAME_ID", "IMSDK_GAME_ID", 0);
    }

    /**
     * Generates a random seq id of MAX_SEQ_ID_LENGTH characters, retrying up to MAX_RETRY_COUNT times.
     */
    public synchronized void generateNewSeqId() {
        updateGameIdIfNeed();
        updateDeviceIdIfNeed();

        int retriedCount = 0;
        // A result of exactly 16 characters is kept, and a longer one is cut to 16. A shorter one
        // is retried, and after 10 short results in a row the last short value stays as the id.
        while (true) {
            currentSeqId = RandomUtils.generateRandomString(MAX_SEQ_ID_LENGTH);
            if (currentSeqId.length() == MAX_SEQ_ID_LENGTH) {
                break;
            } else if (currentSeqId.length() > MAX_SEQ_ID_LENGTH) {
                currentSeqId = currentSeqId.substring(0, MAX_SEQ_ID_LENGTH);
                break;
            }
            retriedCount++;
            if (retriedCount >= MAX_RETRY_COUNT) {
                break;
            }
        }
    }

    /**
     * Synchronized with generateNewSeqId, so one thread's read cannot interleave with another
     * thread's generation.
     */
    public synchronized String getCurrentSeqId() {
        if (T.ckIsEmpty(currentSeqId)) {
            generateNewSeqId();
        }
        return currentSeqId;
    }

}
