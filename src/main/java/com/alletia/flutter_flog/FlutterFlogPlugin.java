/*
 * Bridges a Dart logger to TLog over the "cyriren_flutter_flog" method channel. The "init" call
 * sets up the file appender and level, "write" sends each line to the TLog call for its level, and
 * "flush" forces a synchronous flush. Contexts are first taken from the engine binding, then
 * replaced on each activity attach, which also registers lifecycle callbacks. Those callbacks log
 * foreground and background and flush on stop, but only after a successful init has set
 * logEnabled. Detaching the engine nulls the static application, so a later init fails until the
 * plugin is attached again.
 */
package com.alletia.flutter_flog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alletia.common.log.Level;
import com.alletia.common.log.TLog;
import com.alletia.mars.xlog.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.io.File;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * FlutterFlogPlugin
 */
public class FlutterFlogPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String TAG = "FlutterFlogPlugin";
    /**
     * This holds the result of the latest "init" call and gates the lifecycle logging.
     */
    private boolean logEnabled = false;
    /**
     * This field is static, so it is shared by every plugin instance, and any engine detach nulls
     * it.
     */
    private static Application application;
    private Context appContext;
    /**
     * -1 means no offset, and "setTimeOffset" maps a zero argument back to -1.
     */
    private long timeOffset = -1L;

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel methodChannel;

    public FlutterFlogPlugin() {
    }

    /**
     * Returns false before reading any argument when either context is missing. An empty fileName
     * becomes "app", an empty filePath becomes <files dir>/xlog, and an empty pubKey becomes "".
     */
    private boolean initXlog(MethodCall call, MethodChannel.Result result) {
        if (appContext == null || application == null) {
            return false;
        }

        String filePath = call.argument("filePath");
        String fileName = call.argument("fileName");
        String pubKey = call.argument("pubKey");

        if (TextUtils.isEmpty(fileName)) {
            fileName = "app";
        }

        // The caller must send "level", and later "debug". These are unboxed from Integer and
        // Boolean, so a missing one throws NullPointerException.
        int levelNum = call.argument("level");
        // The presence of this file forces debug logging on
        File verboseFlagFile = new File(new File(appContext.getExternalFilesDir(null), "log"), "verbose");
        boolean verboseFlagExists = verboseFlagFile.exists();
        boolean isDebug = (Boolean) call.argument("debug") || verboseFlagExists;

        if (TextUtils.isEmpty(pubKey)) {
            pubKey = "";
        }

        Context context = appContext != null ? appContext : application;
        if (TextUtils.isEmpty(filePath)) {
            filePath = context.getFilesDir() + "/xlog";
        }

        TLog.enableFileAppender(context, isDebug, filePath, fileName, 0, 0L);

        Level level = Level.INFO;
        // A number in range indexes Level by ordinal. A number out of range, such as -1 or 99,
        // leaves the level at INFO.
        if (levelNum < Level.values().length && levelNum >= 0) {
            level = Level.values()[levelNum];
        }
        TLog.setLevel(level);
        TLog.i(TAG, "init xlog debug flag:" + isDebug + ", level:" + levelNum + ", tlogLevel:" + level + ", pubKey:" + pubKey + ",cachePath:" + filePath);

        return true;
    }

    /**
     * Started and stopped fire once per activity, so moving between activities logs FOREGROUND and
     * BACKGROUND at each transition.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (logEnabled) {
                TLog.i("lifecyle", "FOREGROUND");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (logEnabled) {
                TLog.i(TAG, "BACKGROUND");

                // The flush blocks the main thread. Its duration is written through the xlog Log
                // rather than TLog.
                long start = System.currentTimeMillis();
                TLog.appenderFlush(true);
                long costs = System.currentTimeMillis() - start;
                Log.i(TAG, "sync takes:" + costs);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    private void registerLifecycleCallbacks() {
        // Avoid registering the same callbacks more than once
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        // Both callers set application just before this call, so it is non-null here.
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Both contexts come from the engine's application context, which is cast to Application. The
     * channel names must match the ones used on the Dart side.
     */
    private void initPlugin(BinaryMessenger binaryMessenger, Context context) {
        application = (Application) context.getApplicationContext();
        appContext = context.getApplicationContext();

        methodChannel = new MethodChannel(binaryMessenger, "cyriren_flutter_flog");
        methodChannel.setMethodCallHandler(this);

        EventChannel nativeChannel = new EventChannel(binaryMessenger, "flutter_flog_native_to_dart");
        nativeChannel.setStreamHandler(nativeHandler);
    }

    /**
     * Both handlers are empty, so the native-to-Dart stream never emits events.
     */
    private static EventChannel.StreamHandler nativeHandler = new EventChannel.StreamHandler() {
        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
        }

        @Override
        public void onCancel(Object arguments) {
        }
    };

    private void writeLog(MethodCall call, MethodChannel.Result result) {
        int levelValue = call.argument("level");
        String tag = call.argument("tag");
        String text = call.argument("text");

        // Any value at or below VERBOSE, negatives included, logs as verbose. ERROR and FATAL both
        // go to TLog.e. A value matching nothing, such as one above FATAL, is dropped without an
        // error.
        if (levelValue <= Level.VERBOSE.ordinal()) {
            TLog.v(tag, text);
        } else if (levelValue == Level.DEBUG.ordinal()) {
            TLog.d(tag, text);
        } else if (levelValue == Level.INFO.ordinal()) {
            TLog.i(tag, text);
        } else if (levelValue == Level.WARN.ordinal()) {
            TLog.w(tag, text);
        } else if (levelValue == Level.ERROR.ordinal() ||
                levelValue == Level.FATAL.ordinal()) {
            TLog.e(tag, text);
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        initPlugin(binding.getBinaryMessenger(),
                binding.getApplicationContext());
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "init":
                // A failed re-init sets logEnabled back to false, which stops the lifecycle
                // logging.
                logEnabled = initXlog(call, result);
                if (logEnabled) {
                    result.success("");
                } else {
                    result.error("ArgumentInvalid", "init failed because context is null", null);
                }
                break;
            case "write":
                writeLog(call, result);

                // Success is always reported, even when writeLog dropped the line.
                result.success("");
                break;
            case "flush":
                TLog.appenderFlush(true);
                result.success("");
                break;
            case "setTimeOffset": {
                // Converting with toString and then parseLong accepts an Integer, a Long or a
                // numeric String from Dart. A missing argument throws NullPointerException, and
                // text that is not a number throws NumberFormatException. For example, 0 is stored
                // as -1 and 500 is stored as 500.
                String ms = call.argument("millisecond").toString();
                long msLong = Long.parseLong(ms);
                if (msLong == 0) {
                    timeOffset = -1;
                } else {
                    timeOffset = msLong;
                }
                result.success("");
                break;
            }
            case "getLogFilePath": {
                Log.i(TAG, "xlogPath=" + "not implementation");
                // This returns placeholder text instead of a path.
                result.success("not implementation");
                break;
            }
            default:
                result.notImplemented();
        }

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // appContext is kept here, but with application null, initXlog returns false until the
        // next attach.
        methodChannel.setMethodCallHandler(null);

        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        methodChannel = null;
        application = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        Log.i(TAG, "onAttachedToActivity");
        // The activity's application replaces the context set in initPlugin, and the callbacks are
        // registered again, with the earlier registration removed first.
        application = (Application) binding.getActivity().getApplication();
        appContext = application.getApplicationContext();

        registerLifecycleCallbacks();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Nothing is unregistered here, so the lifecycle callbacks stay active until the engine
        // detaches.
        Log.i(TAG, "onDetachedFromActivityForConfigChanges");
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        Log.i(TAG, "onReattachedToActivityForConfigChanges");

        application = (Application) binding.getActivity().getApplication();
        appContext = application.getApplicationContext();

        registerLifecycleCallbacks();
    }

    @Override
    public void onDetachedFromActivity() {
        Log.i(TAG, "onDetachedFromActivity");
    }
}
