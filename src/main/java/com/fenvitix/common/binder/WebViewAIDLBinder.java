/*
 * Receives log requests through the WebViewAIDL stub and passes each non-blank message to INTLLog
 * at the severity its level code selects.
 */
package com.fenvitix.common.binder;

import com.fenvitix.foundation.INTLLog;
import com.fenvitix.webview.WebViewAIDL;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class WebViewAIDLBinder extends WebViewAIDL.Stub {


    @Override
    public void writeLog(int level, String msg) {
        try {
            // Null or blank messages are dropped. A level outside 1 to 4 matches no case and is
            // discarded silently. Any exception is swallowed, so a log call never fails its
            // caller.
            if (msg == null || msg.trim().length() == 0) {
                return;
            }
            switch (level) {

                case LOG_LEVEL.ERROR:
                    INTLLog.e(msg);
                    break;
                case LOG_LEVEL.WARN:
                    INTLLog.w(msg);
                    break;
                case LOG_LEVEL.INFO:
                    INTLLog.i(msg);
                    break;
                case LOG_LEVEL.DEBUG:
                    INTLLog.d(msg);
                    break;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * SOURCE retention drops this annotation after compiling, so callers pass the plain int
     * values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LOG_LEVEL {
        int ERROR = 4;
        int WARN = 3;
        int INFO = 2;
        int DEBUG = 1;
    }
}
