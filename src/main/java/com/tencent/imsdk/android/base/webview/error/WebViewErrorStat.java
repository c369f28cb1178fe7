/*
 * Builds one flat Properties record per WebView error and sends it to InnerStatImpl, with remote
 * configuration as a gate. The Builder constructor fills in time, login, device and session
 * fields; setters add the error code, page URL and extra info; report() passes the record to
 * thirdPlatformReport. Records buffer in a static queue shared by all instances until the
 * configuration pull finishes, up to 1024 of them. After the pull, an enabled fuse flag sends the
 * buffer in order and then the current record; a disabled flag drops both. With configuration
 * disabled, records go straight out and the buffer is left untouched.
 */
package com.tencent.imsdk.android.base.webview.error;

import android.content.Context;

import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.api.login.IMSDKLogin;
import com.tencent.imsdk.android.api.login.IMSDKLoginResult;
import com.tencent.imsdk.android.base.IMSDKFuse;
import com.tencent.imsdk.android.tools.DeviceUtils;
import com.tencent.imsdk.android.tools.InnerStatImpl;
import com.tencent.imsdk.android.tools.SeqIdGenerator;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Queue;
import java.util.TimeZone;

public class WebViewErrorStat {
    private static final String ITOP_DID            = "itopdid";
    private static final String GAME_DID            = "gamedid";
    private static final String XID                 = "xid"; // ugid.
    private static final String GAME_ID             = "gameid";
    private static final String BRAND               = "brand";
    private static final String MODEL               = "model";
    private static final String ERROR_CODE          = "error_code";
    private static final String TS                  = "timestamp";
    private static final String TS_MS               = "timestamp_ms";
    private static final String DT_UTC8             = "dteventtime_utc8";
    private static final String DT_UTC0             = "dteventtime_utc0";
    private static final String TZ                  = "client_timezone";
    private static final String OS_TYPE             = "os_type";
    private static final String OS_VERSION          = "os_version";
    private static final String OS_VERSION_FULL     = "os_version_full";
    private static final String OPEN_ID             = "openid";
    private static final String CHANNEL_ID          = "login_channel";
    private static final String CHANNEL_NAME        = "login_channel_name";
    private static final String LANG                = "client_language";
    private static final String NET_TYPE            = "client_net_type";
    private static final String SDK_VERSION         = "sdk_version";
    private static final String SESSION_ID          = "session_id";
    private static final String PAGE_URL            = "page_url";
    private static final String EXTRA_INFO          = "extra_info";
    private static final String TYPE                = "type";
    private static final String TYPE_WEBVIEW_ERROR  = "webview_error";

    /**
     * FIFO buffer shared by every instance, so records cached by one report are flushed by a later
     * one.
     */
    private static Queue<Properties> mCachedReportData;
    /**
     * Once 1024 records are waiting, newer ones are dropped and the oldest are kept.
     */
    private static final int INNER_REPORT_DATA_CACHE_MAX = 1024;

    static {
        mCachedReportData = new ArrayDeque<>();
    }

    private void thirdPlatformReport(final Properties dataMap) {
        // The type value doubles as the report name, so a record without it cannot be sent.
        if (dataMap == null || dataMap.get(TYPE) == null) {
            IMLogger.w("inner report need properties with type");
            return;
        }

        if (IMSDKConfig.isConfigEnable()) {
            // Buffering lasts only until the configuration pull completes; after that each call
            // decides between sending and discarding.
            if (IMSDKConfig.isFinishPullConfig()) {
                if (IMSDKFuse.isAvailable("IMSDK_INNER_STAT_ENABLE")) {
                    // cached data first.
                    if (mCachedReportData != null && mCachedReportData.size() > 0) {
                        Properties cachedData;
                        // poll removes each entry, so every cached record is sent once and ahead
                        // of the current one, which keeps event order.
                        while ((cachedData = mCachedReportData.poll()) != null) {
                            InnerStatImpl.report(cachedData.get(TYPE).toString(), cachedData);
                        }
                    }

                    // current data then.
                    InnerStatImpl.report(dataMap.get(TYPE).toString(), dataMap);
                } else {
                    // With the fuse off, both the buffered records and the current record are
                    // discarded.
                    mCachedReportData.clear();
                }
            } else {
                // cache data until config pull complete
                if (mCachedReportData == null) {
                    mCachedReportData = new ArrayDeque<>();
                }
                // When the cap is reached the current record is silently dropped.
                if (mCachedReportData.size() < INNER_REPORT_DATA_CACHE_MAX) {
                    mCachedReportData.add(dataMap);
                }
            }
        } else {
            // Config disabled: report directly.
            InnerStatImpl.report(dataMap.get(TYPE).toString(), dataMap);
        }

    }

    /**
     * Collects fields for a single record; every value goes through safePut, because Properties, a
     * Hashtable, throws on null values.
     */
    public static class Builder {
        private final Context mContext;
        private final Properties mProps = new Properties();

        public Builder(Context context) {
            // Holds the application context rather than the context passed in, so the builder
            // keeps no reference to a shorter-lived context.
            mContext = context.getApplicationContext();
            safePut(TYPE, TYPE_WEBVIEW_ERROR);
            long timeMS = System.currentTimeMillis();
            safePut(TS_MS, String.valueOf(timeMS)); // milliseconds.
            // Integer division truncates; for example, timeMS 12345 gives "12345" for milliseconds
            // and "12" for seconds.
            safePut(TS, String.valueOf(timeMS / 1000)); // seconds.
            safePut(DT_UTC8, formatTime(timeMS, "GMT+08:00")); // Datetime of UTC8.
            safePut(DT_UTC0, formatTime(timeMS, "GMT")); // Datetime of UTC0.
            safePut(TZ, DeviceUtils.getTimeZone());  // user timezone.
            safePut(GAME_ID, DeviceUtils.getGameId());
            // Login data.
            IMSDKLoginResult loginResult = IMSDKLogin.getLoginResult();
            // Login fields are added only when the return code is 1; otherwise the keys are absent
            // from the record, not empty.
            if (loginResult.imsdkRetCode == 1) {
                safePut(OPEN_ID, loginResult.openId);
                safePut(CHANNEL_ID, String.valueOf(loginResult.channelId));
                safePut(CHANNEL_NAME, loginResult.channel);
            }
            // Device data.
            safePut(BRAND, DeviceUtils.getBrand());
            safePut(MODEL, DeviceUtils.getModel());
            safePut(OS_TYPE, "Android");
            safePut(OS_VERSION, "Android " + DeviceUtils.getSysVersion());
            safePut(OS_VERSION_FULL, "Android " + DeviceUtils.getSysVersion());
            safePut(ITOP_DID, DeviceUtils.getDeviceUuid(mContext));
            safePut(GAME_DID, DeviceUtils.getGameDeviceId(mContext));
            safePut(XID, String.valueOf(DeviceUtils.getUgId(mContext)));
            safePut(LANG, DeviceUtils.getLanguage());
            safePut(NET_TYPE, DeviceUtils.getNetworkTypeName(mContext));
            safePut(SDK_VERSION, "2.10.8");
            safePut(SESSION_ID, SeqIdGenerator.getInstance().getCurrentSeqId());
        }

        /**
         * Builds a new formatter on each call; Locale.US keeps the pattern output in ASCII digits.
         * The same instant formatted for "GMT+08:00" reads eight hours later than for "GMT".
         */
        private String formatTime(long timeStamp, final String timeZone) {
            DateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
            String result = format.format(new Date(timeStamp));
            return result;
        }

        private void safePut(final String key, final String value) {
            // Null becomes "", so every key written is present with a non-null string.
            mProps.put(key, value == null ? "" : value);
        }

        public void report() {
            // A new outer instance is made per report, but the static queue carries state across
            // calls.
            new WebViewErrorStat().thirdPlatformReport(mProps);
        }

        public Builder setErrorCode(int errorCode) {
            // Setters overwrite any earlier value for the same key and return this for chaining;
            // they must come before report().
            safePut(ERROR_CODE, String.valueOf(errorCode));
            return this;
        }

        public Builder setExtraInfo(String extraInfo) {
            safePut(EXTRA_INFO, extraInfo);
            return this;
        }

        public Builder setPageUrl(String pageUrl) {
            safePut(PAGE_URL, pageUrl);
            return this;
        }
    }
}
