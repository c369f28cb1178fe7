/*
 * Membership test by equals; null entries never match, so looking up null is always false.
 */
package com.tencent.vmp.utils;

public class ArrayUtil {
    /**
     * A null array contains nothing.
     */
    public static boolean contains(String[] array, String value) {
        if (array == null) {
            return false;
        }
        for (String item : array) {
            if (item != null && item.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
