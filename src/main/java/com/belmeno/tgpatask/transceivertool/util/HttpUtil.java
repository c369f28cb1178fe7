/*
 * Each call opens its own HttpURLConnection with the instance's connect and read timeouts, 5000 ms
 * each unless the setters change them, and always disconnects in finally. get, post and postForm
 * share request and differ only in method and Content-Type. putFile streams a local file as the
 * body. A setter affects only connections opened after it.
 */
package com.belmeno.tgpatask.transceivertool.util;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's HTTP(S) client. get/post/postForm answer the body of a 2xx reply, else null; putFile
 * answers the HTTP status, 0 when there is no reply.
 */
public class HttpUtil {
    private int mConnectTimeout = 5000;
    private int mReadTimeout = 5000;

    public void setmConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void setmReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public String get(String url) {
        return request("GET", url, null, null);
    }

    public String post(String url, String body) {
        return request("POST", url, "application/json;charset=utf-8", body);
    }

    public String postForm(String url, String formBody) {
        return request("POST", url, "application/x-www-form-urlencoded", formBody);
    }

    /** PUTs the file with authHeader as its Authorization header. */
    public int putFile(String url, String authHeader, String localPath) {
        HttpURLConnection conn = null;
        try {
            conn = open("PUT", url);
            conn.setRequestProperty("Authorization", authHeader);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setDoOutput(true);
            // Both streams close before getResponseCode, which completes the upload and waits for
            // the reply.
            try (OutputStream out = conn.getOutputStream(); InputStream in = new FileInputStream(localPath)) {
                in.transferTo(out);
            }
            // A 4xx or 5xx status is returned unchanged, so the caller must check for 2xx itself.
            return conn.getResponseCode();
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("put %s failed: %s", url, e));
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private String request(String method, String url, String contentType, String body) {
        HttpURLConnection conn = null;
        try {
            conn = open(method, url);
            // Without a body no Content-Type is set and no output stream is opened, so a GET sends
            // no request body.
            if (body != null) {
                conn.setRequestProperty("Content-Type", contentType);
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode answers -1 when the reply is not valid HTTP, and the range check
            // below treats that as a failure too.
            int code = conn.getResponseCode();
            // Example: 200 and 204 pass, 204 giving an empty string; 304, 404 and 500 give null.
            if (code < 200 || code >= 300) {
                LogUtil.e(ConfigConsts.LOG_TAG, String.format("%s %s answered %d", method, url, code));
                return null;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                in.transferTo(data);
            }
            // The body is decoded as UTF-8 whatever charset the reply declares.
            return data.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format("%s %s failed: %s", method, url, e));
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private HttpURLConnection open(String method, String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(mConnectTimeout);
        conn.setReadTimeout(mReadTimeout);
        conn.setUseCaches(false);
        return conn;
    }
}
