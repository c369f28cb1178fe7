/*
 * Attaches the app's Flutter plugins to an engine. registerWith adds each plugin to the engine's
 * plugin registry in the fixed order below, each in its own try. An Exception from one plugin's
 * constructor or attach is logged with its key and class, and the next plugin is still added.
 */
package io.flutter.plugins;

import android.util.Log;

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
    /**
     * The one log tag that every registration failure is written under.
     */
    private static final String TAG = "GeneratedPluginRegistrant";

    /**
     * Takes a non-null engine. The order of the tries below is the order in which the plugins are
     * added to it.
     */
    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new com.alletia.cyriren.calendar_tools.CalendarToolsPlugin());
        } catch (Exception e) {
            // The message names the plugin key and its class, so a failure can be matched to its
            // entry. Execution then goes on to the next try.
            Log.e(TAG, "Error registering plugin calendar_tools, com.alletia.cyriren.calendar_tools.CalendarToolsPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.cyriren.tdm_plugin.TdmPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin tdm_plugin, com.alletia.cyriren.tdm_plugin.TdmPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.cyriren.deviceinfo.DeviceInfoPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin deviceinfo, com.alletia.cyriren.deviceinfo.DeviceInfoPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.cyriren.foreground_service.ForegroundServicePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin foreground_service, com.alletia.cyriren.foreground_service.ForegroundServicePlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.cyriren.plugins.video_processer.VideoProcesserPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin video_processer, com.alletia.cyriren.plugins.video_processer.VideoProcesserPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.cyriren.plugins.feed_publish.FeedPublishPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin feed_publish, com.alletia.cyriren.plugins.feed_publish.FeedPublishPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.cyriren.plugins.flutter_voice.FlutterVoiceSDKPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_voice, com.alletia.cyriren.plugins.flutter_voice.FlutterVoiceSDKPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.flutter_flog.FlutterFlogPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_flog, com.alletia.flutter_flog.FlutterFlogPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.flutter_qapm.FlutterQAPMPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_qapm, com.alletia.flutter_qapm.FlutterQAPMPlugin", e);
        }
        try {
            // The last entry. After it, registerWith returns normally, even when some adds above
            // failed and were only logged.
            flutterEngine.getPlugins().add(new com.cyriren.kk_image.KKImagePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin kk_image, com.cyriren.kk_image.KKImagePlugin", e);
        }
    }
}
