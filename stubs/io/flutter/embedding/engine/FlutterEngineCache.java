// Stand-in for the Flutter embedding's FlutterEngineCache: engines kept by id.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

public class FlutterEngineCache {
    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();
    private final Map<String, FlutterEngine> engines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    public boolean contains(String engineId) {
        return engines.containsKey(engineId);
    }

    public FlutterEngine get(String engineId) {
        return engines.get(engineId);
    }

    /**
     * Stores a null engine; Flutter's cache removes the id instead.
     */
    public void put(String engineId, FlutterEngine engine) {
        engines.put(engineId, engine);
    }
}
