/*
 * Makes random hex ids and lower-case hex MD5 digests of byte arrays and files. Every failure is
 * caught and answered with an empty string, so callers must test for "" rather than catch an
 * exception.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * Ids and md5 digests for tasks, events and uploaded files.
 */
public class CosSigUtil {
    public static String getUUID() {
        // A UUID string has 36 characters with four dashes; removing them leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            return "";
        }
    }

    /** The file's md5 in lower-case hex, or "" when it can't be read. */
    public static String getFileMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // The loop stops at end of stream, where read answers -1.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x pads each byte to two digits and prints a negative byte by its unsigned value,
            // e.g. (byte) -1 gives "ff" and 10 gives "0a", so a 16-byte MD5 becomes 32 characters.
            sb.append(String.format(Locale.ENGLISH, "%02x", b));
        }
        return sb.toString();
    }
}
