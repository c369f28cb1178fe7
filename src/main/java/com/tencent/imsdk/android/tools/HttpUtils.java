/*
 * Posts URL-encoded forms to the IMSDK server and returns the reply body as text. serverUrl
 * appends a path to the configured base, and post builds the form from any map, sends it with
 * 10-second timeouts and throws on any status other than 200.
 */
package com.tencent.imsdk.android.tools;

import com.tencent.imsdk.android.api.config.IMSDKConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Form posts to the IMSDK server, whose address is the setting IMSDK_SERVER_URL. */
public class HttpUtils {

    public static String serverUrl(String path) {
        // The base and path are joined with no separator, so the base must end with "/" for paths
        // like "user/login"; an unset base leaves only the path, which new URL rejects.
        return IMSDKConfig.getOrMetaData(IMSDKConfig.IMSDK_SERVER_URL, IMSDKConfig.IMSDK_SERVER_URL, "") + path;
    }

    /** Posts params to url; returns the body of a 200 reply, else throws. */
    public static String post(String url, Map<?, ?> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Keys and values go through String.valueOf, so Properties and other non-String maps work;
        // entries are sent in the map's order, which is sorted for a TreeMap.
        for (Map.Entry<?, ?> e : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Non-200 replies, including other 2xx codes, throw with the status, so callers
                // treat them as failures.
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
