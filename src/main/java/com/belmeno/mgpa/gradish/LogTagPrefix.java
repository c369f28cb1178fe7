/*
 * Both names hold one prefix, so every SDK log tag starts the same.
 */
package com.belmeno.mgpa.gradish;

/**
 * Prefix of every SDK log tag. Read as PREFIX by some files and TAG_PREFIX by others.
 */
public class LogTagPrefix {
    public static final String PREFIX = "MGPA";
    public static final String TAG_PREFIX = PREFIX;
}
