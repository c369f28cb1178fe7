/*
 * Receives each log line with its level and tag, plus the throwable or null.
 */
package com.jalnovel.oversea.httpdns.base.log;

/**
 * A sink of the SDK's log lines; DnsLog hands each line to every node added.
 */
public interface ILogNode {
    void println(int logLevel, String tag, String message, Throwable throwable);
}
