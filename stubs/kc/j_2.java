// Stand-in for the Flutter embedding's MethodChannel under its obfuscated name (e = setMethodCallHandler,
// c_2 = MethodCallHandler, d_2 = Result): wraps the MethodChannel stand-in.
package kc;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class j_2 {

    public interface c_2 {
        void onMethodCall(i_2 call, d_2 result);
    }

    public interface d_2 {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final MethodChannel channel;

    public j_2(BinaryMessenger messenger, String name) {
        channel = new MethodChannel(messenger, name);
    }

    public void e(c_2 handler) {
        channel.setMethodCallHandler(handler == null ? null : (call, result) -> handler.onMethodCall(new i_2(call), new d_2() {
            @Override
            public void success(Object value) {
                result.success(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                result.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                result.notImplemented();
            }
        }));
    }
}
