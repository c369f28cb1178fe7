/*
 * Parses one server entry from JSON and holds its url; both factory methods share the same
 * parsing.
 */
package com.jalnovel.oversea.httpdns;

import org.json.JSONObject;

/**
 * One HTTP-DNS server: its query URL, from a JSON object {"url": ...}.
 */
public final class HttpUrlConfig {
    public final String url;

    private HttpUrlConfig(String url) {
        this.url = url;
    }

    /** Null when the JSON is malformed or has no url. */
    public static HttpUrlConfig fromJson(String json) {
        return parse(json);
    }

    public static HttpUrlConfig fromOverseaJson(String json) {
        return parse(json);
    }

    private static HttpUrlConfig parse(String json) {
        try {
            // optString returns an empty string for a missing key, so {} and {"url":""} both yield
            // null.
            String url = new JSONObject(json).optString("url");
            return url.isEmpty() ? null : new HttpUrlConfig(url);
        } catch (Exception e) {
            return null;
        }
    }

    public String describe(boolean verbose) {
        return "{" + url + "}";
    }
}
