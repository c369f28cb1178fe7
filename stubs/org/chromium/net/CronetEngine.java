// Stand-in for Cronet's CronetEngine (Chromium network stack, a native library from Google's Maven that
// can't be had here). Building an engine fails as on a device without Cronet, so the app stays on OkHttp.
package org.chromium.net;

import android.content.Context;

public abstract class CronetEngine {
    public static class Builder {
        public Builder(Context context) {
        }

        public CronetEngine build() {
            throw new UnsupportedOperationException("Cronet native library is not available");
        }
    }
}
