package com.jalnovel.oversea.httpdns;

import org.json.JSONObject;

/**
 * One HTTP-DNS server: its query URL, from a JSON object {"url": ...}.
 */
public final class HttpUrlConfig {
    public final String url;
    public final boolean oversea;

    private HttpUrlConfig(String url, boolean oversea) {
        this.url = url;
        this.oversea = oversea;
    }

    /** Null when the JSON is malformed or has no url. */
    public static HttpUrlConfig fromJson(String json) {
        return parse(json, false);
    }

    public static HttpUrlConfig fromOverseaJson(String json) {
        return parse(json, true);
    }

    private static HttpUrlConfig parse(String json, boolean oversea) {
        try {
            String url = new JSONObject(json).optString("url");
            return url.isEmpty() ? null : new HttpUrlConfig(url, oversea);
        } catch (Exception e) {
            return null;
        }
    }

    public String describe(boolean verbose) {
        return verbose ? "HttpUrlConfig{url=" + url + ", oversea=" + oversea + "}" : "{" + url + "}";
    }
}
