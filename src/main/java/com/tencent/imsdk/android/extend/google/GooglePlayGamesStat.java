/*
 * Collects Play Games Services event fields into a Properties map and hands them to InnerStatImpl
 * for reporting. A Builder fills in device, login, timing and outcome fields, and setEventType
 * stamps the start time that report later turns into a duration. thirdPlatformReport then checks
 * the remote config state: it sends the event at once, holds it in a static queue until config is
 * pulled, or drops queued events when the stat fuse is off. Once stats are confirmed on, held
 * events are sent oldest first, before the current one.
 */
package com.tencent.imsdk.android.extend.google;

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

public class GooglePlayGamesStat
{
    private static final String ITOP_DID = "itopdid";
    private static final String GAME_DID = "gamedid";
    private static final String XID = "xid";
    private static final String TZ = "client_timezone";
    private static final String LANG = "client_language";
    private static final String SYS_HARDWARE = "systemhardware";
    private static final String OS_TYPE = "os_type";
    private static final String OS_VERSION = "os_version";
    private static final String OS_VERSION_FULL = "os_version_full";
    private static final String NET_TYPE = "client_net_type";
    private static final String EVENT_TYPE = "event_type";
    private static final String EXTRA_INFO = "extra_info";
    private static final String TRACE_ID = "trace_id";
    private static final String ERR_CODE = "error_code";
    private static final String RESULT = "ret";
    private static final String CHANNEL_ID = "login_channel";
    private static final String CHANNEL_NAME = "login_channel_name";
    private static final String CHANNEL_UID = "login_channel_uid";
    private static final String PGS_AUTHENTICATED = "is_pgs_available";
    private static final String GMS_STATUS = "has_gms";
    private static final String OPEN_ID = "openid";
    private static final String PLAYER_ID = "pgs_player_id";
    private static final String GAME_ID = "gameid";
    private static final String INTERVAL_MS = "duration_ms";
    private static final String TS_MS = "timestamp_ms";
    private static final String TS = "timestamp";
    private static final String DT_UTC8 = "dteventtime_utc8";
    private static final String DT_UTC0 = "dteventtime_utc0";
    private static final String TYPE = "type";
    private static final String TYPE_PGS = "pgs";
    private static Queue<Properties> mCachedReportData = new ArrayDeque<Properties>();
    private static final int INNER_REPORT_DATA_CACHE_MAX = 1024;

    /**
     * Needs a non-null TYPE entry, which Builder always sets in its constructor; anything without
     * one is logged and discarded.
     */
    private void thirdPlatformReport(Properties data)
    {
        if(data == null || data.get(TYPE) == null)
        {
            IMLogger.w("inner report need properties with type");
            return;
        }

        if(IMSDKConfig.isConfigEnable())
        {
            if(IMSDKConfig.isFinishPullConfig())
            {
                if(IMSDKFuse.isAvailable("IMSDK_INNER_STAT_ENABLE"))
                {
                    // Drains the queue in insertion order so held events reach InnerStatImpl
                    // before the event that triggered the flush.
                    if(null != mCachedReportData && mCachedReportData.size() > 0)
                    {
                        while(true)
                        {
                            Properties props = mCachedReportData.poll();
                            if(null == props)
                                break;
                            InnerStatImpl.report(props.get(TYPE).toString(), props);
                        }
                    }
                    InnerStatImpl.report(data.get(TYPE).toString(), data);

                }
                else
                {
                    // With the fuse off, both the held events and the current one are discarded
                    // rather than reported.
                    mCachedReportData.clear();
                }

            }
            else
            {
                // Config not pulled yet: hold the report until it is known whether stats are enabled
                if(mCachedReportData == null)
                    mCachedReportData = new ArrayDeque<Properties>();

                // When the cache is full, newer events are dropped and the oldest 1024 are kept.
                if(mCachedReportData.size() < INNER_REPORT_DATA_CACHE_MAX)
                    mCachedReportData.add(data);
            }
        }
        else
        {
            // With config disabled, the event goes straight out and the queue is left untouched.
            InnerStatImpl.report(data.get(TYPE).toString(), data);
        }
    }

    public static class Builder{
        private final Properties mProps = new Properties();
        private long mEventStartTs;
        private final Context mContext;

        public Builder(Context c){
            // Keeps the application context rather than the caller's, so the Builder does not hold
            // on to an Activity.
            mContext = c.getApplicationContext();
            safePut(TYPE, TYPE_PGS);
        }

        /**
         * Formats the same instant per zone, so 10:00:00 in GMT becomes 18:00:00 in GMT+08:00;
         * Locale.US keeps the digits ASCII.
         */
        private String formatTime(long ts, String tz) {
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone(tz));
            return sdf.format(new Date(ts));
        }

        /**
         * Properties is a Hashtable and rejects null values, so null is stored as an empty string
         * instead.
         */
        private void safePut(String key, String value){
            mProps.put(key, value == null?"":value);
        }

        public void report(){
            // Duration counts from the time captured in setEventType; if that was never called,
            // mEventStartTs is 0 and this records the current epoch millis.
            safePut(INTERVAL_MS, String.valueOf(System.currentTimeMillis()- mEventStartTs));
            GooglePlayGamesStat stat = new GooglePlayGamesStat();
            stat.thirdPlatformReport(mProps);
        }

        public Builder setErrorCode(int sdkCode, int errorCode){
            // Packs both codes into one string, e.g. sdkCode 3 and errorCode 12 give
            // "Android#PGS#3#12".
            safePut(ERR_CODE, "Android#PGS#" + sdkCode + "#" + errorCode);
            return this;
        }

        public Builder setEventType(String eventType){
            // Captured once so every timestamp field below and the later duration all derive from
            // the same instant.
            mEventStartTs = System.currentTimeMillis();
            safePut(EVENT_TYPE, eventType);
            safePut(TRACE_ID, SeqIdGenerator.getInstance().getCurrentSeqId());
            safePut(GMS_STATUS, GoogleExtend.hasGMS(mContext) ? "1" : "0");
            safePut(TS_MS, String.valueOf(mEventStartTs));
            // Integer division truncates to whole seconds, e.g. 1234567 ms gives 1234.
            safePut(TS, String.valueOf(mEventStartTs /1000));
            safePut(DT_UTC8, formatTime(mEventStartTs, "GMT+08:00"));
            safePut(DT_UTC0, formatTime(mEventStartTs, "GMT"));
            safePut(TZ, DeviceUtils.getTimeZone());
            safePut(GAME_ID, DeviceUtils.getGameId());

            IMSDKLoginResult login = IMSDKLogin.getLoginResult();
            // Login fields are added only when the login result code is 1; otherwise those keys
            // stay absent or keep values set earlier on this Builder.
            if(login.imsdkRetCode == 1){
                safePut(OPEN_ID, login.openId);
                safePut(CHANNEL_ID, String.valueOf(login.channelId));
                safePut(CHANNEL_NAME, login.channel);
                safePut(CHANNEL_UID, login.channelUserId);
            }
            safePut(SYS_HARDWARE, DeviceUtils.getBrand() + "+" + DeviceUtils.getModel());
            safePut(OS_TYPE, "Android");
            safePut(OS_VERSION, "Android " + DeviceUtils.getSysVersion());
            safePut(OS_VERSION_FULL, "Android " + DeviceUtils.getSysVersion());
            safePut(GAME_DID, DeviceUtils.getGameDeviceId(mContext));
            safePut(ITOP_DID, DeviceUtils.getDeviceUuid(mContext));
            safePut(XID, String.valueOf(DeviceUtils.getUgId(mContext)));
            safePut(LANG, DeviceUtils.getLanguage());
            safePut(NET_TYPE, DeviceUtils.getNetworkTypeName(mContext));
            return this;
        }

        public Builder setExtraInfo(String extra){
            safePut(EXTRA_INFO, extra);
            return this;
        }

        public Builder setPlayGamesStatus(int status){
            safePut(PGS_AUTHENTICATED, String.valueOf(status));
            return this;
        }

        public Builder setPlayerId(String playerId){
            safePut(PLAYER_ID, playerId);
            return this;
        }

        public Builder setResult(boolean result){
            // The mapping is inverted relative to the boolean: success is stored as "0" and
            // failure as "1".
            safePut(RESULT, result ? "0" : "1");
            return this;
        }
    }
}
