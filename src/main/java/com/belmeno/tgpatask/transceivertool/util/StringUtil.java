/*
 * Tries org.json's object parser, then its array parser, and answers true on the first that
 * succeeds.
 */
package com.belmeno.tgpatask.transceivertool.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
    /** True when the text parses as a JSON object or array. */
    public static boolean isJSONValid(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            // A text such as "[1,2]" fails as an object and is accepted here as an array.
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }
}
