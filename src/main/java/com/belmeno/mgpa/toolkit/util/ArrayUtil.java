/*
 * Joins a list of Integers into one string with a caller-given separator, and returns an empty
 * string for a null list.
 */
package com.belmeno.mgpa.toolkit.util;

import java.util.ArrayList;

public class ArrayUtil {
    /**
     * Joins the list with the separator; a null list gives "".
     */
    public static String ItegerArrayToString(ArrayList<Integer> list, String separator) {
        if (list == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Integer item : list) {
            // An empty builder means nothing has been appended yet, so the separator goes only
            // between items: [1, 2, 3] with "," gives "1,2,3".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
