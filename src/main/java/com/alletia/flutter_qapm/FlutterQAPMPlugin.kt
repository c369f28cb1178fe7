/*
 * Bridges the "flutter_qapm" method channel to native Android checks and forwards route lifecycle
 * events back to Dart. On attachment it stores the application context, creates the channel, makes
 * itself the call handler, then registers the lifecycle and slow-function listeners. Detaching
 * clears the call handler and both registry listeners. onMethodCall chooses a branch by method
 * name and answers each call exactly once, with success or notImplemented. Lifecycle events go
 * through the main-looper handler before invokeMethod is called.
 */
package com.alletia.flutter_qapm

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alletia.flutter_qapm.slow_function.SlowFunctionMonitor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.HashMap
import java.util.UUID
import vpn.VpnChecker
import route.RouteListener
import route.RouteObserverRegistry
import slowfunction.SlowFunctionListener
import device.RealDeviceChecker
import jailbreak.JailBreakChecker
import foreground.ForegroundChecker

class FlutterQAPMPlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var context: Context
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Posting through this handler runs invokeMethod on the main thread, whatever thread reported
   * the event.
   */
  private val handler = Handler(Looper.getMainLooper())

  private fun setupSlowFunctionMonitor() {
    SlowFunctionMonitor.setFlutterHandler(object : SlowFunctionListener {
    })
  }

  private fun setupLifecycleListener() {
    RouteObserverRegistry.setListener(object: RouteListener {
      private fun postLifecycleEvent(plugin: FlutterQAPMPlugin, params: HashMap<String, String>) {
        plugin.channel.invokeMethod("qapm_lifecycle", params)
      }

      override fun onLifecycleEvent(state: String, route: String) {
        // Each event reaches Dart as "qapm_lifecycle" with a map such as {"state": "onResume",
        // "route": "home"}.
        handler.post(Runnable { postLifecycleEvent(this@FlutterQAPMPlugin, hashMapOf("state" to state, "route" to route)) })
      }
    })
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_qapm")
    channel.setMethodCallHandler(this)
    // The listeners are installed only after channel is assigned, because the posted runnable
    // reads plugin.channel when it runs.
    setupSlowFunctionMonitor()
    setupLifecycleListener()
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // Clearing the registry listeners stops later events from being posted to a channel whose
    // engine has detached.
    RouteObserverRegistry.setListener(null)
    SlowFunctionMonitor.setFlutterHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else if (call.method == "isJailBroken") {
      // Before attachment, context is uninitialized, so this answers false instead of throwing.
      result.success(if (this::context.isInitialized) JailBreakChecker.isJailBroken(context) else false)
     } else if (call.method == "isRealDevice") {
      // 使用 device 模块事项真机检查
      result.success(!RealDeviceChecker.isEmulator()) // checker 中是判断是不是模拟器，这里需要的真机，所以要取否
    } else if (call.method == "isVpnActive") {
      // 使用 vpn 模块实现VPN检查
      result.success(VpnChecker.isVpnActive())
    } else if (call.method == "syncEngineMonitor") {
       result.success(EngineMonitor.sync())
    } else if (call.method == "syncTimeStamp") {
      // Arguments other than a map are ignored.
      if (call.arguments is Map<*, *>) {
         // The value is taken as-is with no type conversion and is only logged.
         val accurateTimestamp = (call.arguments as Map<*, *>)["timestamp"]
        Log.d(TAG, "syncTimeStamp-timestamp:$accurateTimestamp")
      }
      result.success(null)
    } else if (call.method == "startSlowFunctionMonitor") {
      if (call.arguments is Map<*, *>) {
        Log.d(TAG, "start slow function monitor")
        val interval = (call.arguments as Map<*, *>)["interval"]

        val threshold = (call.arguments as Map<*, *>)["threshold"]
      }
      result.success(null)
    } else if (call.method == "stopSlowFunctionMonitor") {
      Log.d(TAG, "stop slow function monitor")
      result.success(null)
    } else if (call.method == "getBuildId") {
      // Generated once and reused, so every call returns the same id.
      result.success(BUILD_ID)
    } else if (call.method == "isAppForeground") {
      result.success(ForegroundChecker.isAppForeground(context))
    } else {
      // Dart callers see unknown method names as a MissingPluginException.
      result.notImplemented()
    }
  }


  companion object {
    private var TAG = "FlutterQAPMPlugin"
    /**
     * Created once when the companion object initializes, so the id stays the same within a
     * process and changes on the next launch.
     */
    private val BUILD_ID = UUID.randomUUID().toString()
  }
}
