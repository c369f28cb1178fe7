/*
 * Holds a list of HttpUrlConfig entries parsed from a JSON array of strings, plus where that list
 * came from (one of the FROM_* codes), a hash, and two reporting flags. The two factories differ
 * only in which HttpUrlConfig parser they apply to each element and in logging each entry they
 * keep. The oversea factory also records how long the cloud HTTPS fetch took. Both factories
 * return a usable object with an empty list on empty input.
 */
package com.jalnovel.oversea.httpdns.core.config;

import android.text.TextUtils;

import com.jalnovel.oversea.httpdns.HttpUrlConfig;
import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class HttpUrlConfigs {
    /**
     * Source codes stored in mFrom; an object keeps FROM_NONE only if a caller passes it
     * explicitly, because both constructors overwrite mFrom.
     */
    public static final int FROM_NONE = 0;
    public static final int FROM_LOCAL = 1;
    public static final int FROM_USER = 2;
    public static final int FROM_CLOUD = 3;
    public static final int FROM_CACHE = 4;
    public static final int FROM_FILE = 5;

    public List<HttpUrlConfig> mConfigs;
    public String mHash;
    public int mFrom = FROM_NONE;
    /**
     * Stays 0 unless the three-argument constructor, used by fromOverseaJson, sets it.
     */
    public int mHttpsCloudTimeCost = 0;

    public boolean mCacheReportCtl = true;

    public boolean mMainReportCtl = true;

    public static HttpUrlConfigs fromJson(int from, String hash, String httpUrlConfigs) {
        HttpUrlConfigs configs = new HttpUrlConfigs(from, hash);
        // Null or empty input yields an object whose mConfigs is empty but not null, since the
        // constructor always creates the list.
        if (TextUtils.isEmpty(httpUrlConfigs)) {
            return configs;
        }

        try {
            JSONArray array = new JSONArray(httpUrlConfigs);
            // Each element is read as a string and parsed on its own; null results are skipped. If
            // element 2 of 3 throws, element 1 is kept and element 3 is never read, because the
            // catch ends the loop.
            for (int i = 0; i < array.length(); i++) {
                HttpUrlConfig config = HttpUrlConfig.fromJson(array.getString(i));
                if (config != null) {
                    configs.mConfigs.add(config);
                }
            }
        } catch (Exception e) {
            // ignore it.
        }
        return configs;
    }

    public static HttpUrlConfigs fromOverseaJson(int from, String hash, String httpUrlConfigs, int timeCostMs) {
        HttpUrlConfigs configs = new HttpUrlConfigs(from, hash, timeCostMs);
        if (TextUtils.isEmpty(httpUrlConfigs)) {
            return configs;
        }

        // Same partial-result behavior as fromJson: entries added before an exception stay in the
        // list.
        try {
            JSONArray array = new JSONArray(httpUrlConfigs);
            for (int i = 0; i < array.length(); i++) {
                HttpUrlConfig config = HttpUrlConfig.fromOverseaJson(array.getString(i));
                if (config != null) {
                    DnsLog.d("Add oversea httpUrlConfig" + config.describe(false));
                    configs.mConfigs.add(config);
                }
            }
        } catch (Exception e) {
            // ignore it.
        }
        return configs;
    }

    public HttpUrlConfigs(int from, String hash, int timeCostMs) {
        this(from, hash);
        this.mHttpsCloudTimeCost = timeCostMs;
    }

    public HttpUrlConfigs(int from, String hash) {
        // The list is created here so the factories can append to it right after construction.
        mConfigs = new ArrayList<>();
        this.mFrom = from;
        this.mHash = hash;
    }
}
