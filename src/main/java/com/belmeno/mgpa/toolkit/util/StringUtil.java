/*
 * Emptiness checks that accept null, plus quoting of a string for JSON text through org.json.
 */
package com.belmeno.mgpa.toolkit.util;

import org.json.JSONObject;

public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Also empty when the string holds only white space.
     */
    public static boolean isEmptyChar(String str) {
        // trim removes every char at or below U+0020, so " \t " counts as empty.
        return str == null || str.trim().length() == 0;
    }

    public static String quoteJsonString(String str) {
        return JSONObject.quote(str);
    }
}
