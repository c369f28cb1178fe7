// Stand-in for the Flutter embedding's FlutterShellArgs (the engine's command-line switches; the embedding is
// not on Maven Central). fromIntent turns the boolean switch extras of a launch intent into "--<switch>".
package io.flutter.embedding.engine;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlutterShellArgs {
    /**
     * Only these boolean switches are read; Flutter's fromIntent also turns valued extras, such as
     * the observatory port and Dart flags, into arguments.
     */
    private static final String[] SWITCHES = {
        "trace-startup", "start-paused", "disable-service-auth-codes", "endless-trace-buffer", "use-test-fonts",
        "enable-dart-profiling", "enable-software-rendering", "skia-deterministic-rendering", "trace-skia",
        "trace-systrace", "dump-skp-on-shader-compilation", "cache-sksl", "purge-persistent-cache", "verbose-logging",
    };

    private final List<String> args;

    public FlutterShellArgs(String[] args) {
        this.args = new ArrayList<>(Arrays.asList(args));
    }

    public static FlutterShellArgs fromIntent(Intent intent) {
        List<String> args = new ArrayList<>();
        for (String name : SWITCHES) {
            if (intent.getBooleanExtra(name, false)) {
                args.add("--" + name);
            }
        }
        return new FlutterShellArgs(args.toArray(new String[0]));
    }

    public void add(String arg) {
        args.add(arg);
    }
}
