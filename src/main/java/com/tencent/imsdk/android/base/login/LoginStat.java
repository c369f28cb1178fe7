/*
 * Collects login-flow telemetry and sends it to the inner statistics reporter. A Builder gathers
 * event fields into a Properties map: stage, timestamps in two time zones, and device, app,
 * channel and trace identifiers. report() then fills in the login method and token status from
 * static flow state when the builder left them unset, and passes the map to thirdPlatformReport.
 * That method either reports at once, or buffers events in a static queue while remote config is
 * not yet pulled, flushing the buffer before the current event once the inner-stat switch allows
 * it.
 */
package com.tencent.imsdk.android.base.login;

import android.content.Context;

import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.api.login.IMSDKLogin;
import com.tencent.imsdk.android.api.login.IMSDKLoginResult;
import com.tencent.imsdk.android.api.login.LoginUtils;
import com.tencent.imsdk.android.base.IMSDKFuse;
import com.tencent.imsdk.android.tools.DeviceUtils;
import com.tencent.imsdk.android.tools.InnerStat;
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

public class LoginStat {
    public static final String STAGE_START = "Login_Start";
    public static final String STAGE_VERIFY = "Login_Verify";
    public static final String STAGE_AFTER = "Login_After";
    public static final String STAGE_SUCCESS = "Login_Succ";

    public static final String STAGE_TOKEN_CHECK = "Login_Token_Check";

    public static final String TOKEN_NONE = "None";
    public static final String TOKEN_VALID = "Valid";
    public static final String TOKEN_EXPIRED = "Expired";

    public static final String METHOD_AUTO = "Auto_Login";
    public static final String METHOD_PASSWORD = "Password_Login";
    public static final String METHOD_QR = "QR_Login";
    public static final String METHOD_OTP = "OTP_Login";
    public static final String METHOD_SOCIAL = "Social_Login";
    public static final String METHOD_PGS = "PGS_Login";
    public static final String METHOD_UNKNOWN = "Unknown";

    private static final String CLIENT_TOKEN_STATUS = "client_token_status";
    private static final String LOGIN_METHOD = "login_method";
    private static final String LAUNCH_TRACE_ID = "launch_trace_id";
    private static final String TAG = "LoginStat";
    private static final String TYPE = "type";
    private static final String TYPE_LOGIN = "login";
    private static final String EVENT_STAGE = "event_stage";

    private static final String RESULT = "ret";

    private static final String DURATION_MS = "duration_ms";
    private static final String PACKAGE_NAME = "package_name";
    private static final String APP_VERSION = "app_version";
    private static final String GAME_ID = "gameid";
    private static final String GAME_DID = "gamedid";
    private static final String ITOP_DID = "itopdid";

    private static final String OPEN_ID = "openid";
    private static final String SYS_HARDWARE = "systemhardware";
    private static final String BRAND = "brand";
    private static final String MODEL = "model";
    private static final String OS_TYPE = "os_type";
    private static final String OS_VERSION = "os_version";
    private static final String OS_VERSION_FULL = "os_version_full";
    private static final String LANG = "client_language";
    private static final String NET_TYPE = "client_net_type";
    private static final String LOGIN_CHANNEL = "login_channel";
    private static final String LOGIN_CHANNEL_NAME = "login_channel_name";

    private static final String AVAILABLE_LOGIN_APPS = "available_login_apps";

    private static final String XID = "xid";

    private static final String TS = "timestamp";
    private static final String TS_MS = "timestamp_ms";
    private static final String DT_UTC8 = "dteventtime_utc8";
    private static final String DT_UTC0 = "dteventtime_utc0";
    private static final String TZ = "client_timezone";

    private static final String EXTRA_INFO = "extra_info";

    private static final String LOGIN_TRACE_ID = "login_trace_id";

    /**
     * Shared flow state read by report() as a fallback. Volatile, so a value set on one thread is
     * seen by builders reporting on another.
     */
    private static volatile String sCurrentClientTokenStatus = "";
    private static volatile String sCurrentLoginMethod = METHOD_UNKNOWN;
    /**
     * When the buffer holds this many events, further events are dropped and the older ones are
     * kept.
     */
    private static final int CACHE_MAX = 1024; //缓存上报队列最大值
    /**
     * Static buffer for events reported before remote config has been pulled. It is drained in
     * FIFO order, so reports keep their original sequence.
     */
    private static Queue<Properties> mCachedReportData = new ArrayDeque<>();
    /**
     * Builds a JSON-style array of app names for which at least one listed package is installed.
     * Names follow the table order, e.g. only com.ss.android.ugc.trill and com.discord installed
     * gives ["discord","tiktok"], and nothing installed gives "[]".
     */
    private static String getAvailableLoginApps(Context context) {
        StringBuilder s = new StringBuilder();
        boolean first = true;
        s.append("[");
        String[][] ids = new String[][]{
                new String[]{"whatsapp", "com.whatsapp"},
                new String[]{"discord", "com.discord"},
                new String[]{"tiktok", "com.zhiliaoapp.musically", "com.ss.android.ugc.trill"}

        };
        for (String[] item : ids) {
            String name = item[0];
            for (int i = 1; i < item.length; i++) {
                String pkg = item[i];
                if (DeviceUtils.isAppInstalled(context, pkg)) {
                    // The first flag adds a comma only between entries, never before the first.
                    if (!first) {
                        s.append(",");
                    }
                    first = false;
                    s.append("\"").append(name).append("\"");
                    // Stops at the first installed package of a name, so a name appears at most
                    // once even if several of its packages are present.
                    break;
                }
            }
        }
        s.append("]");
        return s.toString();
    }

    /**
     * Accumulates one event's fields. Every value goes through safePut, so a field set twice keeps
     * the last value.
     */
    public static class Builder {

        private final Properties mProps;
        private final Context mContext;
        private long mEventStartTs;

        public Builder(Context context) {
            mProps = new Properties();
            // Keeps only the application context, so the builder does not hold the caller's
            // possibly short-lived Context.
            mContext = context.getApplicationContext();
            safePut(TYPE, TYPE_LOGIN);
        }

        public Builder setResult(int ret) {
            safePut(RESULT, String.valueOf(ret));
            return this;
        }

        public Builder setResult(String ret) {
            safePut(RESULT, ret);
            return this;
        }

        public Builder setClientTokenStatus(String status) {
            safePut(CLIENT_TOKEN_STATUS, status);
            return this;
        }

        /**
         * Read only by report() for duration_ms. A zero or negative value reports a duration of 0.
         */
        public Builder setStartTime(long tsMillis) {
            mEventStartTs = tsMillis;
            return this;
        }


        /**
         * Stamps the current time and snapshots device, app and login state. Calling it again
         * overwrites all these fields with fresh values, and without it the event carries only the
         * fields set explicitly plus those added by report().
         */
        public Builder setEventStage(String stage) {
            safePut(EVENT_STAGE, stage);
            long nowMillis = System.currentTimeMillis();
            safePut(TS_MS, String.valueOf(nowMillis));
            // Seconds are the millisecond value divided with truncation, e.g. 12345 ms gives 12.
            safePut(TS, String.valueOf(nowMillis / 1000));
            safePut(DT_UTC8, formatTime(nowMillis, "GMT+08:00"));
            safePut(DT_UTC0, formatTime(nowMillis, "GMT"));
            safePut(TZ, DeviceUtils.getTimeZone());

            String version = DeviceUtils.getAppVersion(mContext);
            safePut(APP_VERSION, version);
            safePut(PACKAGE_NAME, mContext.getPackageName());

            safePut(GAME_ID, DeviceUtils.getGameId());

            IMSDKLoginResult result = IMSDKLogin.getLoginResult();
            // The openid is added only when the last login result has code 1. Otherwise the key is
            // absent rather than empty.
            if (result.imsdkRetCode == 1) {
                safePut(OPEN_ID, result.openId);
            }

            String channel = IMSDKLogin.getCurrentChannel();
            // Both channel fields are written together, and only for a non-empty channel name.
            if (channel != null && !channel.isEmpty()) {
                safePut(LOGIN_CHANNEL, String.valueOf(LoginUtils.getIdByChannel(channel)));
                safePut(LOGIN_CHANNEL_NAME, channel);
            }

            String brand = DeviceUtils.getBrand();
            String model = DeviceUtils.getModel();
            String systemHardware = brand + "+" + model;
            safePut(SYS_HARDWARE, systemHardware);
            safePut(BRAND, brand);
            safePut(MODEL, model);
            safePut(OS_TYPE, "Android");

            String osVersionFull = DeviceUtils.getSysVersion();
            String osVersion = osVersionFull;
            // Keeps only the major part of the version, e.g. "13.1.2" becomes "13" while the full
            // field keeps "13.1.2". A version without a dot is used as is.
            if (osVersion != null && osVersion.contains(".")) {
                osVersion = osVersion.substring(0, osVersion.indexOf("."));
            }
            safePut(OS_VERSION, "Android " + osVersion);
            safePut(OS_VERSION_FULL, "Android " + osVersionFull);
            safePut(GAME_DID, DeviceUtils.getGameDeviceId(mContext));
            safePut(ITOP_DID, DeviceUtils.getDeviceUuid(mContext));
            safePut(XID, DeviceUtils.getUgId(mContext));
            safePut(LANG, DeviceUtils.getLanguage());
            safePut(NET_TYPE, DeviceUtils.getNetworkTypeName(mContext));
            safePut(AVAILABLE_LOGIN_APPS, getAvailableLoginApps(mContext));
            safePut(LOGIN_TRACE_ID, SeqIdGenerator.getInstance().getCurrentSeqId());
            safePut(LAUNCH_TRACE_ID, InnerStat.getSessionId());
            return this;
        }

        public void report() {
            // Elapsed time from setStartTime to the report call, e.g. a start of 1000 ms and a
            // report at 1750 ms gives 750.
            long duration = mEventStartTs > 0 ? System.currentTimeMillis() - mEventStartTs : 0;
            safePut(DURATION_MS, String.valueOf(duration));
            // Falls back to the static flow method when the builder set none or set an empty one.
            // Because safePut stores null as "", setLoginMethod(null) also falls back.
            if (!mProps.containsKey(LOGIN_METHOD)
                    || "".equals(mProps.get(LOGIN_METHOD))) {
                safePut(LOGIN_METHOD, sCurrentLoginMethod);
            }
            if (!mProps.containsKey(CLIENT_TOKEN_STATUS)
                    || "".equals(mProps.get(CLIENT_TOKEN_STATUS))) {
                safePut(CLIENT_TOKEN_STATUS, sCurrentClientTokenStatus);
            }
            // A fresh instance is created only to call the private reporting method. The buffer it
            // uses is static, so it is shared by all instances.
            new LoginStat().thirdPlatformReport(mProps);

        }

        private void safePut(String key, String value) {
            // Properties extends Hashtable, which throws NullPointerException on a null value, so
            // null is stored as an empty string.
            mProps.put(key, value == null ? "" : value);
        }

        private String formatTime(long timestamp, String timeZone) {
            // A new formatter per call means no SimpleDateFormat instance is shared between
            // threads.
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // "GMT+08:00" is parsed as a fixed offset. TimeZone.getTimeZone returns GMT for an ID
            // it does not recognise.
            sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
            return sdf.format(new Date(timestamp));
        }

        public Builder setLoginMethod(String method) {
            safePut(LOGIN_METHOD, method);
            return this;
        }

        public Builder setExtraInfo(String extraInfo) {
            safePut(EXTRA_INFO, extraInfo);
            return this;
        }

    }

    public static void setCurrentClientTokenStatus(String status) {
        // Null is stored as "", which report() treats the same as unset.
        sCurrentClientTokenStatus = status == null ? "" : status;
    }

    /**
     * Restores both flow values to the defaults that report() would send when no flow data was
     * recorded.
     */
    public static void resetFlowState() {
        sCurrentLoginMethod = METHOD_UNKNOWN;
        sCurrentClientTokenStatus = "";
    }

    public static void setCurrentLoginMethod(String method) {
        // Null maps to METHOD_UNKNOWN, so the shared method value is never null.
        sCurrentLoginMethod = method == null ? METHOD_UNKNOWN : method;
    }

    public static String getCurrentClientTokenStatus() {
        return sCurrentClientTokenStatus;
    }

    public static String getCurrentLoginMethod() {
        return sCurrentLoginMethod;
    }

    /**
     * Matching is case-insensitive, e.g. ("unifiedaccount", "SMS") returns OTP_Login. A null
     * loginType returns Unknown, and every other non-null loginType, or unmatched subType, returns
     * Social_Login.
     */
    public static String getLoginMethod(String loginType, String subType) {
        if (loginType == null) {
            return METHOD_UNKNOWN;
        }
        if ("UnifiedAccount".equalsIgnoreCase(loginType)) {
            if ("password".equalsIgnoreCase(subType)) {
                return METHOD_PASSWORD;
            }
            if ("otp".equalsIgnoreCase(subType) || "sms".equalsIgnoreCase(subType)) {
                return METHOD_OTP;
            }
            return METHOD_SOCIAL;
        }
        return METHOD_SOCIAL;
    }

    private void thirdPlatformReport(Properties props) {
        // The type value becomes the event name passed to the reporter, so events without it are
        // logged and dropped.
        if (props == null || props.get(TYPE) == null) {
            IMLogger.w(TAG, "inner report need properties with type");
            return;
        }
        // With config disabled, events are reported immediately without checking the inner-stat
        // switch or touching the buffer.
        if (IMSDKConfig.isConfigEnable()) {
            if (!IMSDKConfig.isFinishPullConfig()) {
                // 开关未拉取 先存起来
                if (mCachedReportData == null) {
                    // Recreates the queue if it is null before adding to it.
                    mCachedReportData = new ArrayDeque<>();
                }
                if (mCachedReportData.size() < CACHE_MAX) {
                    mCachedReportData.add(props);
                }
            } else {
                // 内部统计开关
                if (IMSDKFuse.isAvailable("IMSDK_INNER_STAT_ENABLE")) {
                    // 先上报缓存
                    if (mCachedReportData != null && mCachedReportData.size() > 0) {
                        Properties cached;
                        // poll removes each event as it is sent, leaving the queue empty, and each
                        // cached event is reported under its own type.
                        while ((cached = mCachedReportData.poll()) != null) {
                            InnerStatImpl.report(cached.get(TYPE).toString(), cached);
                        }
                    }
                    // 再上报本次
                    InnerStatImpl.report(props.get(TYPE).toString(), props);
                } else {
                    // With the inner-stat switch off, buffered events are discarded and the
                    // current event is not reported.
                    mCachedReportData.clear();
                }
            }
        } else {
            InnerStatImpl.report(props.get(TYPE).toString(), props);
        }
    }
}
