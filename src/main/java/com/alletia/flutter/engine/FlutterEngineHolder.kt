/*
 * Keeps one engine under ENGINE_ID in FlutterEngineCache: obtain returns it, or builds a new one,
 * registers the plugins and caches it. preload then points that engine at a route, and does
 * nothing while no engine is cached.
 */
package com.alletia.flutter.engine

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugins.GeneratedPluginRegistrant

/** The cached engine "FlutterEngine": built once with the app's plugins and kept for the next club launch. */
object FlutterEngineHolder {
    const val ENGINE_ID = "FlutterEngine"

    fun isEngineCached(): Boolean = FlutterEngineCache.getInstance().contains(ENGINE_ID)

    fun obtain(context: Context): FlutterEngine =
        FlutterEngineCache.getInstance().get(ENGINE_ID) ?: FlutterEngine(context).also {
            GeneratedPluginRegistrant.registerWith(it)
            FlutterEngineCache.getInstance().put(ENGINE_ID, it)
        }

    /** A cached engine ignores the intent's route: it is sent to Dart here. */
    fun preload(initialRoute: String) {
        val engine = FlutterEngineCache.getInstance().get(ENGINE_ID) ?: return
        // A running Dart program no longer reads the initial route, so the route is pushed onto
        // its navigator instead.
        if (engine.dartExecutor.isExecutingDart) {
            engine.navigationChannel.pushRoute(initialRoute)
        } else {
            // The initial route must be set before executeDartEntrypoint, since Dart reads it at
            // startup.
            engine.navigationChannel.setInitialRoute(initialRoute)
            engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        }
    }
}
