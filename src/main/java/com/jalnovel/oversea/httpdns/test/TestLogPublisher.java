/*
 * Acts as a log sink that keeps only messages starting with the [Test] prefix, strips it, echoes
 * the rest to the debug log and sends it to the platform as an OnTestLog message; level, tag and
 * throwable are ignored.
 */
package com.jalnovel.oversea.httpdns.test;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;
import com.jalnovel.oversea.httpdns.base.log.ILogNode;
import com.jalnovel.oversea.httpdns.platform.Message;
import com.jalnovel.oversea.httpdns.platform.Platform;

/**
 * 内部log回溯接口，用于单测时向外部回溯log
 */

public final class TestLogPublisher implements ILogNode {

    /**
     * Prefix length of 6, used to cut the prefix off with a single substring call.
     */
    private static final int TEST_LOG_PREFIX_LENGTH = "[Test]".length();
    @Override
    public void println(int logLevel, String tag, String message, Throwable throwable) {
        if (message == null) {
            return;
        }
        // For "[Test]ok", substring(6) yields "ok", which is both logged and sent.
        if (message.startsWith("[Test]")) {
            message = message.substring(TEST_LOG_PREFIX_LENGTH);
            DnsLog.d("testLog: %s", message);
            Platform.get().sendMessage(new Message("OnTestLog", message, false));
        }
    }
}
