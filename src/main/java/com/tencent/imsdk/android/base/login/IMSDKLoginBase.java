/*
 * Base for login channels: a subclass supplies its channel id and credential step, and the shared
 * code posts login, refresh and logout forms with device ids to the IMSDK server on a new thread.
 * An accepted login passes through modifyLoginResultAsChannel, is stored as the current login in
 * IMSDKLogin and has its ugid saved; every login attempt is reported to LoginStat.
 */
package com.tencent.imsdk.android.base.login;

import android.content.Context;
import android.util.Pair;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.api.login.IMSDKLogin;
import com.tencent.imsdk.android.api.login.IMSDKLoginResult;
import com.tencent.imsdk.android.base.IMSDKListener;
import com.tencent.imsdk.android.tools.DeviceUtils;
import com.tencent.imsdk.android.tools.HttpUtils;
import com.tencent.imsdk.android.tools.SeqIdGenerator;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A login channel: the channel gets its own credentials (login2Channel), the IMSDK server turns them
 * into a login (connectIMSDK "user/login") and ends it ("user/logout").
 */
public abstract class IMSDKLoginBase {
    /**
     * connectIMSDK compares path with this value; only this path saves the ugid, stores the result
     * and reports login stats.
     */
    public static final String PATH_LOGIN = "user/login";

    public enum LoginAction {
        LOGIN
    }

    protected Context mCurCtx;

    public IMSDKLoginBase(Context context) {
        mCurCtx = context;
    }

    public abstract int getChannelId();

    public abstract boolean isChannelLogin();

    public abstract void login2Channel(LoginAction action, String lastLoginOpenId,
            IMSDKListener<Map<String, String>> listener, Object... args);

    /**
     * Runs on the worker thread for each accepted login; what it returns is what gets stored and
     * handed to the listener.
     */
    public abstract IMSDKLoginResult modifyLoginResultAsChannel(IMSDKLoginResult src);

    /** The channel's key in the stored channel logins. */
    public String getSqlChannelKey() {
        return getChannel();
    }

    public void refreshLogin(IMSDKLoginResult lastLoginResult, IMSDKResultListener<IMSDKLoginResult> resultListener) {
        // Sends the last login's openid and token to the login path, so a success replaces the
        // current login just as a new login does.
        connectIMSDK(PATH_LOGIN, fillParamsWithResult(lastLoginResult, T.getSortableMap()), resultListener);
    }

    /** Extra channel data sent when binding to this channel. */
    public void addExtraBindParams(Map<String, String> data) {
    }

    /** The channel's name: the class name less "Login", e.g. "TikTok". */
    public String getChannel() {
        // replace drops every "Login" in the simple name; for example, PioneerCloudGameLogin gives
        // "PioneerCloudGame".
        return getClass().getSimpleName().replace("Login", "");
    }

    /** The login params of a login: openid, token and channel. */
    public Map<String, String> fillParamsWithResult(IMSDKLoginResult result, Map<String, String> params) {
        // Fills params in place and returns that same map.
        params.put("openid", result.openId);
        params.put("token", result.token);
        params.put("iChannel", String.valueOf(result.channelId));
        params.put("channel", result.channel);
        return params;
    }

    /** The permissions (a mutable list) and the extra JSON among a login's args. */
    public Pair<List<String>, String> getPermissionListAndExtraJson(Object[] args) {
        List<String> permissions = new ArrayList<>();
        String extraJson = "";
        // Null args count as none. Each Collection adds its items as text, the last String becomes
        // the extra JSON, and other types are skipped; for example, (["a","b"], "{}", 3) gives
        // ([a, b], "{}").
        for (Object arg : args == null ? new Object[0] : args) {
            if (arg instanceof Collection) {
                for (Object p : (Collection<?>) arg) {
                    permissions.add(String.valueOf(p));
                }
            } else if (arg instanceof String) {
                extraJson = (String) arg;
            }
        }
        return new Pair<>(permissions, extraJson);
    }

    /** Ends the current login at the IMSDK server and forgets it. */
    public void logout(final IMSDKResultListener<IMSDKResult> listener) {
        IMSDKLoginResult current = IMSDKLogin.getLoginResult();
        // Without a current login, the listener gets IMSDKResult(10, -1) at once on the caller's
        // thread and no request is sent.
        if (current.imsdkRetCode != 1) {
            listener.onResult(new IMSDKResult(10, -1));
            return;
        }
        connectIMSDK("user/logout", fillParamsWithResult(current, T.getSortableMap()), result -> {
            // The login is forgotten only on retCode 1, but the listener hears every outcome, on
            // the worker thread.
            if (result.retCode == 1) {
                IMSDKLogin.setLoginResult(null);
            }
            listener.onResult(result);
        });
    }

    /**
     * Posts params to the IMSDK server's path on a worker thread and answers the listener there with
     * the server's result (9999 when the server can't be reached). An accepted "user/login" becomes
     * the current login.
     */
    public void connectIMSDK(final String path, final Map<String, String> params,
            final IMSDKResultListener<? super IMSDKLoginResult> listener) {
        // Writes into the caller's map and replaces same-named keys, so params must be mutable and
        // must not be shared with another thread.
        params.put("gameid", DeviceUtils.getGameId());
        params.put("did", DeviceUtils.getInstallId(mCurCtx));
        params.put("seqid", SeqIdGenerator.getInstance().getCurrentSeqId());
        final String url = HttpUtils.serverUrl(path);
        final long start = System.currentTimeMillis();
        new Thread(() -> {
            IMSDKLoginResult result;
            try {
                String body = HttpUtils.post(url, params);
                result = IMSDKLoginResult.fromJson(body);
                if (PATH_LOGIN.equals(path) && result.imsdkRetCode == 1) {
                    // The ugid comes from the raw body; optString stores "" when the reply has
                    // none.
                    DeviceUtils.setUgId(mCurCtx, new JSONObject(body).optString("ugid"));
                }
            } catch (Exception e) {
                IMLogger.e("connectIMSDK " + path + " error: " + e.getMessage());
                // Network, HTTP-status and JSON failures all become a 9999 result, so the listener
                // still gets an answer.
                result = new IMSDKLoginResult(9999, -1, String.valueOf(e.getMessage()));
            }
            if (PATH_LOGIN.equals(path)) {
                if (result.imsdkRetCode == 1) {
                    result = modifyLoginResultAsChannel(result);
                    IMSDKLogin.setLoginResult(result);
                }
                // Every login attempt is reported, with STAGE_SUCCESS for code 1 and STAGE_VERIFY
                // otherwise.
                new LoginStat.Builder(mCurCtx).setStartTime(start)
                        .setEventStage(result.imsdkRetCode == 1 ? LoginStat.STAGE_SUCCESS : LoginStat.STAGE_VERIFY)
                        .setResult(result.imsdkRetCode).report();
            }
            listener.onResult(result);
        }, "imsdk-" + path).start();
    }
}
