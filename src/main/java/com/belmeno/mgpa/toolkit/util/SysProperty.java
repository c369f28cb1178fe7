/*
 * Reaches the hidden SystemProperties class by reflection.
 */
package com.belmeno.mgpa.toolkit.util;

/**
 * Reads Android system properties through android.os.SystemProperties.
 */
public class SysProperty {
    public static String getProp(String key, String def) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception e) {
            // Any reflection failure, such as the class or method being unavailable, also returns
            // def.
            return def;
        }
    }
}
