// Stand-in for the Flutter embedding's engine PluginRegistry.
package io.flutter.embedding.engine.plugins;

/**
 * Flutter's registry also has has, get and remove for single plugin classes.
 */
public interface PluginRegistry {

    void add(FlutterPlugin plugin);

    void removeAll();
}
