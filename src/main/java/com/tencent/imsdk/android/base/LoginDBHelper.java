/*
 * Keeps the channel login and QR-code login records in a local SQLite database. The Android helper
 * calls onCreate on first open and onUpgrade when the stored version is older. onCreate builds the
 * base login_info table and then replays every migration from version 0, all in one transaction,
 * so new installs and upgraded installs end up with the same schema.
 */
package com.tencent.imsdk.android.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.imsdk.android.tools.log.IMLogger;

public class LoginDBHelper extends SQLiteOpenHelper {

    // 表名，仅渠道登录用
    public static final String TABLE_CHANNEL_LOGIN_INFO                 = "login_info";
    // SQL语句，仅渠道登录用
    private static final String TABLE_CHANNEL_LOGIN_INFO_CREATION       = "create table if not exists login_info " +
                                                                          "(channel text primary key, metadata text not null)";

    // 扫码登录Table
    public static final String TABLE_QR_CODE_LOGIN_INFO                  = "qrcode_login_info";
    // SQL语句，扫码登录
    private static final String TABLE_QR_CODE_LOGIN_INFO_CREATION        = "create table if not exists qrcode_login_info " +
                                                                           "(openid text primary key, channel text, metadata text, encrypt_key text)";

    private static final String DATABASE_NAME        = "iMSDK.db";
    /**
     * Raising this needs a matching case in onUpgrade, or existing installs keep the old schema.
     */
    private static final int    DATABASE_VERSION     = 2;

    public LoginDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        try {
            database.beginTransaction();
            database.execSQL(TABLE_CHANNEL_LOGIN_INFO_CREATION);
            // Create from version 0, not return directly
            onUpgrade(database, 0, DATABASE_VERSION);
            // Reached only if every statement succeeded. Otherwise endTransaction rolls everything
            // back and the error is only logged.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            IMLogger.e("onCreate() with error: " + e.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Cases fall through in order. For example, oldVersion 1 runs only case 1, while
        // oldVersion 0 runs both cases.
        switch (oldVersion) {
            case 0:
                IMLogger.d("Upgrade from 0 to 1");
                // The creation SQL for login_info has no encrypt_key column, so this migration
                // supplies it for new installs too.
                database.execSQL("alter table login_info add column encrypt_key text");
                // fall through
            case 1:
                IMLogger.d("Upgrade from 1 to 2");
                database.execSQL(TABLE_QR_CODE_LOGIN_INFO_CREATION);
                break;
            default:
                IMLogger.e("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }
}
