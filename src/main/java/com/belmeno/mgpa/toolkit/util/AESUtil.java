/*
 * Builds random strings from digits and Latin letters.
 */
package com.belmeno.mgpa.toolkit.util;

import java.security.SecureRandom;

public class AESUtil {
    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * A random string of the given length.
     */
    public static String getRandom(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // SecureRandom picks each of the 62 characters with equal chance. Length 0 gives "",
            // and a negative length throws from the StringBuilder.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
