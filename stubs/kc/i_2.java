// Stand-in for the Flutter embedding's MethodCall under its obfuscated name (field a = method, a(key) = argument).
package kc;

import io.flutter.plugin.common.MethodCall;

public final class i_2 {
    public final String a;
    private final MethodCall call;

    public i_2(MethodCall call) {
        this.a = call.method;
        this.call = call;
    }

    public <T> T a(String key) {
        return call.argument(key);
    }
}
