/*
 * Random numbers and alphanumeric strings, drawn from one shared SecureRandom.
 */
package com.tencent.imsdk.android.tools;

import java.security.SecureRandom;

public class RandomUtils {
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random value in [0, bound). */
    public static long generateRandomLong(int bound) {
        // bound must be positive or nextInt throws IllegalArgumentException; for example, 100
        // gives 0 to 99.
        return RANDOM.nextInt(bound);
    }

    public static String generateRandomString(int length) {
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 characters in CHARS.
            s.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return s.toString();
    }
}
