package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin registrant (the file Flutter's tool writes into an app): adds every plugin of the app that is in
 * the build to an engine, one try per plugin (a failing plugin keeps none of the others out):
 * <pre>
 *     try {
 *         flutterEngine.getPlugins().add(new com.example.SomePlugin());
 *     } catch (Exception e) {
 *         Log.e(TAG, "Error registering plugin some_plugin, com.example.SomePlugin", e);
 *     }
 * </pre>
 */
@Keep
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        // no plugin of the app is in the build yet
    }
}
