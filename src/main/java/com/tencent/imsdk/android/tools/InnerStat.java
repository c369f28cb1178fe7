/*
 * Builds an event reporter from the app context and version strings. proxyListener4EventReport
 * wraps a result listener so that each result is first sent to InnerStatImpl as an "event" with
 * channel, action, ids, versions and codes, and then passed on to the wrapped listener. Nothing is
 * sent until the wrapper is called.
 */
package com.tencent.imsdk.android.tools;

import android.content.Context;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;

import java.util.Properties;
import java.util.UUID;

/** Legacy event reporter: wraps a listener so that each result is reported as an event. */
public class InnerStat {
    /**
     * Made once when the class loads, so it changes only when the process restarts.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();

    private final Builder mBuilder;

    private InnerStat(Builder builder) {
        mBuilder = builder;
    }

    /** One id for this process's run, shared by all reports. */
    public static String getSessionId() {
        return SESSION_ID;
    }

    public IMSDKResultListener<IMSDKResult> proxyListener4EventReport(String channel,
            final IMSDKResultListener<IMSDKResult> listener, final String action, final String seqId) {
        // The wrapper reports on whatever thread delivers the result; InnerStatImpl queues the
        // send, so the wrapped listener is not held up by the network.
        return result -> {
            Properties props = new Properties();
            // Properties is a Hashtable and throws on null values, hence the empty-string
            // fallbacks.
            props.put("channel", channel == null ? "" : channel);
            props.put("action", action);
            props.put("seq_id", seqId == null ? "" : seqId);
            props.put("session_id", SESSION_ID);
            props.put("sdk_version", mBuilder.mSdkVersion);
            props.put("version", mBuilder.mVersion);
            props.put("package_name", mBuilder.mContext.getPackageName());
            props.put("ret_code", String.valueOf(result.retCode));
            props.put("third_code", String.valueOf(result.thirdCode));
            props.put("extra", mBuilder.mExtraProp == null ? "" : mBuilder.mExtraProp);
            InnerStatImpl.report("event", props);
            listener.onResult(result);
        };
    }

    public static class Builder {
        private final Context mContext;
        private final String mSdkVersion;
        private final String mVersion;
        private String mExtraProp;

        public Builder(Context context, String sdkVersion, String version) {
            // Only the application context is kept, so the reporter does not hold on to an
            // Activity.
            mContext = context.getApplicationContext();
            mSdkVersion = sdkVersion;
            mVersion = version;
        }

        public Builder setExtraProp(String extra) {
            mExtraProp = extra;
            return this;
        }

        public InnerStat create() {
            return new InnerStat(this);
        }
    }
}
