// Stand-in for Cronet's OkHttp transport (com.google.net.cronet:cronet-okhttp, Google's Maven only). Only
// reached with an engine, which the CronetEngine stand-in never builds; it hands each call on to OkHttp.
package com.google.net.cronet.okhttptransport;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.chromium.net.CronetEngine;

public final class CronetInterceptor implements Interceptor {
    public static Builder newBuilder(CronetEngine engine) {
        return new Builder();
    }

    public static final class Builder {
        public CronetInterceptor build() {
            return new CronetInterceptor();
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
