/*
 * Reads and removes stored QR-code logins, keyed by openid, in the LoginDBHelper database, and
 * reports the openId of the current in-memory login. Each database call opens its own handle and
 * closes it before returning.
 */
package com.tencent.imsdk.android.base;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.imsdk.android.api.login.IMSDKLogin;
import com.tencent.imsdk.android.api.login.IMSDKLoginResult;
import com.tencent.imsdk.android.tools.log.IMLogger;

/** Stored logins (iMSDK.db through LoginDBHelper). */
public class IMSDKDB4Login {

    /** The openId of the current login, null without one. */
    public static String getLastLoginOpenId(Context context) {
        // The answer comes from IMSDKLogin's in-memory result, not the database; only imsdkRetCode
        // 1 counts as logged in.
        IMSDKLoginResult current = IMSDKLogin.getLoginResult();
        return current.imsdkRetCode == 1 ? current.openId : null;
    }

    /** The stored QR-code login of openId (metadata is the server's login JSON), null if none. */
    public static IMSDKLoginResult getQRCodeLoginResult(Context context, String openId) {
        SQLiteDatabase db = new LoginDBHelper(context).getReadableDatabase();
        // openId is a bound argument. If several rows match, only the first is used;
        // try-with-resources closes the cursor before finally closes the database.
        try (Cursor c = db.rawQuery("select channel, metadata from " + LoginDBHelper.TABLE_QR_CODE_LOGIN_INFO
                + " where openid = ?", new String[]{openId})) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Column 1 is metadata and column 0 is channel; openId and channel overwrite whatever
            // fromJson parsed.
            IMSDKLoginResult result = IMSDKLoginResult.fromJson(c.getString(1));
            result.openId = openId;
            result.channel = c.getString(0);
            return result;
        } catch (Exception e) {
            // Any failure, including metadata that is not valid JSON, returns null after logging,
            // just as a missing row does.
            IMLogger.e("read qrcode login of " + openId + " error: " + e.getMessage());
            return null;
        } finally {
            db.close();
        }
    }

    public static void cleanSavedQRCodeLoginData(Context context, String openId) {
        SQLiteDatabase db = new LoginDBHelper(context).getWritableDatabase();
        try {
            // Removes every row for openId; when there are no rows it simply deletes nothing.
            db.delete(LoginDBHelper.TABLE_QR_CODE_LOGIN_INFO, "openid = ?", new String[]{openId});
        } finally {
            db.close();
        }
    }
}
