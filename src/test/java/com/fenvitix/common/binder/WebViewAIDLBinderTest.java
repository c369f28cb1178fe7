/*
 * Checks that log calls from the web view process, as received by WebViewAIDLBinder, land under
 * the INTL tag at the level their number selects. Level 4 gives ERROR and level 1 gives DEBUG,
 * while level 9 and the blank message at level 2 leave no entry.
 */
package com.fenvitix.common.binder;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewAIDLBinderTest {

    @Test
    public void webViewProcessLogsGoToTheSdkLogByLevel() throws Exception {
        // what the web view process's calls reach through the binder
        WebViewAIDLBinder log = new WebViewAIDLBinder();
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
