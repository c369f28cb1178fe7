package com.fenvitix.common.binder;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import com.fenvitix.webview.WebViewAIDL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewAIDLBinderTest {

    @Test
    public void webViewProcessLogsGoToTheSdkLogByLevel() throws Exception {
        // the web view process holds only the binder: calls cross through a transaction
        IBinder binder = new WebViewAIDLBinder();
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
        WebViewAIDL log = WebViewAIDL.Stub.asInterface(remote);
        log.writeLog(4, "page failed");
        log.writeLog(1, "page loaded");
        log.writeLog(9, "ignored");
        log.writeLog(2, "  ");

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("INTL");
        assertEquals(2, items.size());
        assertEquals(Log.ERROR, items.get(0).type);
        assertEquals("page failed", items.get(0).msg);
        assertEquals(Log.DEBUG, items.get(1).type);
    }
}
