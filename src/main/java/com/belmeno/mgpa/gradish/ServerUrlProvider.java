/*
 * Gives the server base URL from a system property or the built-in default.
 */
package com.belmeno.mgpa.gradish;

/**
 * Base URL of the SDK's server: a setting (system property "mgpa.server.url").
 */
public class ServerUrlProvider {
    private static final String DEFAULT_URL = "https://mgpa.service.example";

    public static String getServerUrl() {
        String url = System.getProperty("mgpa.server.url", DEFAULT_URL);
        // Drops one trailing slash so appending a route like "/report/event" yields a single
        // slash; "x//" keeps one slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
