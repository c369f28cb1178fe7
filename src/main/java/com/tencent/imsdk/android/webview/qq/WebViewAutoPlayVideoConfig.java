/*
 * Decides whether a WebView may autoplay audio and video. The global JSON config is checked first,
 * then the page URL's query string, and either source enabling it is enough. A value counts as
 * enabled when it is "true" in any letter case or a non-zero integer. Anything else disables
 * autoplay, and the class keeps no state.
 */
package com.tencent.imsdk.android.webview.qq;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewAutoPlayVideoConfig {
    // 是否允许WebView是否允许音视频自动播放
    private static final String KEY_AUTO_PLAY_VIDEO = "autoPlayVideo";

    /**
     * Boolean.parseBoolean accepts "true" in any case, so "TRUE" gives true. Otherwise the text is
     * read as an int: "1" or "-3" give true, "0" gives false, and "yes" or null throw
     * NumberFormatException and give false.
     */
    private static boolean parseBooleanValue(String value) {
        if (Boolean.parseBoolean(value)) {
            return true;
        }

        // 非布尔值时按数字解析，非数字视为不自动播放
        try {
            int valueNum = Integer.parseInt(value);
            return valueNum != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static Map<String, String> splitQueryString(String url) {
        Map<String, String> queryPairs = new HashMap<>();
        if (url == null) {
            return queryPairs;
        }

        // When there is no "?", indexOf returns -1, so the +1 makes the start index 0 and the
        // whole URL is scanned as the query. Values are not URL-decoded, and any "#fragment" stays
        // attached to the last value.
        String query = url.substring(url.indexOf("?") + 1);
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String[] keyValuePair = pair.split("=");
            // Pairs with no "=" are skipped, and so is "a=", because split drops trailing empty
            // strings. "a=b=c" keeps only "b", and for a repeated key the last one wins.
            if (2 <= keyValuePair.length) {
                queryPairs.put(keyValuePair[0], keyValuePair[1]);
            }
        }
        return queryPairs;
    }

    private static boolean checkShouldAutoPlayVideo(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return false;
        }

        if (jsonObject.has(KEY_AUTO_PLAY_VIDEO)) {
            // The stored value is read as text and passed to the same parser used for URL values.
            String autoPlayVideo = jsonObject.getString(KEY_AUTO_PLAY_VIDEO);
            return parseBooleanValue(autoPlayVideo);
        }
        return false;
    }

    private static boolean checkShouldAutoPlayVideo(String url) {
        Map<String, String> queryParams = splitQueryString(url);
        String autoPlayVideo = queryParams.get(KEY_AUTO_PLAY_VIDEO);
        if (autoPlayVideo == null) {
            return false;
        }

        return parseBooleanValue(autoPlayVideo);
    }

    /**
     * 检查是否需要自动播放音视频
     *
     * @param jsonObject 全局配置
     * @param url 链接
     * @return 是否自动播放
     * @throws JSONException 读取配置值失败
     */
    public static boolean checkShouldAutoPlayVideo(JSONObject jsonObject, String url)
            throws JSONException {
        // The config is checked first, so a JSONException thrown while reading it propagates and
        // the URL is never checked.
        if (checkShouldAutoPlayVideo(jsonObject)) {
            return true;
        }

        if (checkShouldAutoPlayVideo(url)) {
            return true;
        }

        return false;
    }
}
