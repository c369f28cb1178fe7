/*
 * Maps a channel name to its numeric IMSDK channel id, using a fixed table that is filled once
 * when the class loads.
 */
package com.tencent.imsdk.android.api.login;

import java.util.HashMap;
import java.util.Map;

public class LoginUtils {
    private static final Map<String, Integer> CHANNEL_IDS = new HashMap<>();

    static {
        CHANNEL_IDS.put("TikTok", 47);
    }

    /** The IMSDK id of a channel name; 0 for a name it does not know. */
    public static int getIdByChannel(String channel) {
        Integer id = channel == null ? null : CHANNEL_IDS.get(channel);
        // Returning id without this check would unbox null and throw.
        return id == null ? 0 : id;
    }
}
