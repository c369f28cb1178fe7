// Stand-in for the Flutter embedding's FlutterPlugin under the obfuscated name one plugin was built against
// (gc.a_2 = FlutterPlugin, a_2.b_2 = FlutterPluginBinding): hands on to the FlutterPlugin stand-in.
package gc;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

public interface a_2 extends FlutterPlugin {

    void onAttachedToEngine(b_2 binding);

    void onDetachedFromEngine(b_2 binding);

    @Override
    default void onAttachedToEngine(FlutterPluginBinding binding) {
        onAttachedToEngine(new b_2(binding));
    }

    @Override
    default void onDetachedFromEngine(FlutterPluginBinding binding) {
        onDetachedFromEngine(new b_2(binding));
    }

    final class b_2 {
        private final FlutterPluginBinding binding;

        public b_2(FlutterPluginBinding binding) {
            this.binding = binding;
        }

        /** getBinaryMessenger */
        public BinaryMessenger b() {
            return binding.getBinaryMessenger();
        }
    }
}
