// Stand-in for the Flutter embedding's FlutterEngine: no engine runs here. It holds the in-process messenger
// (DartExecutor), the navigation channel and the plugins, and attaches the ActivityAware plugins to the activity
// that shows it.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;

import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
    private final Registry plugins;

    /**
     * Adds no plugins itself, whereas Flutter's engine constructor registers the generated plugins
     * by default; here FlutterActivity.configureFlutterEngine does that.
     */
    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
        this.plugins = new Registry(); // after context: the plugins' binding hands it on
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Shows the engine in an activity: the ActivityAware plugins get it. */
    public void attachToActivity(Activity activity) {
        plugins.activity = activity;
        for (FlutterPlugin plugin : plugins.plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(plugins.binding());
            }
        }
    }

    public void detachFromActivity() {
        if (plugins.activity == null) {
            return;
        }
        for (FlutterPlugin plugin : plugins.plugins.values()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        plugins.activity = null;
    }

    public void destroy() {
        detachFromActivity();
        plugins.removeAll();
    }

    private final class Registry implements PluginRegistry {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding pluginBinding =
                new FlutterPlugin.FlutterPluginBinding(context, dartExecutor);
        private Activity activity;

        ActivityPluginBinding binding() {
            Activity shown = activity;
            return () -> shown;
        }

        @Override
        public void add(FlutterPlugin plugin) {
            // as in Flutter, a plugin class already added is not added again
            if (plugins.containsKey(plugin.getClass())) {
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(binding());
            }
        }

        @Override
        public void removeAll() {
            for (FlutterPlugin plugin : plugins.values()) {
                plugin.onDetachedFromEngine(pluginBinding);
            }
            plugins.clear();
        }
    }
}
