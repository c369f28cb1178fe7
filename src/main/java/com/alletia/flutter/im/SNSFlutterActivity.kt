/*
 * Keeps a weak reference to the live club screen in its companion, so sendToDart can reach that
 * screen's engine without holding the activity alive; onCreate sets it and onDestroy clears it.
 * With the cache switch on the engine comes from FlutterEngineHolder, otherwise FlutterActivity
 * builds its own. The intent's is_override_transition extra adds fades on open and close.
 */
package com.alletia.flutter.im

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.iswitch.SwitchBit
import com.alletia.flutter.engine.FlutterEngineHolder
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * The club screen: the Flutter engine with the app's plugins, opened at the route of its intent (a shortcut's
 * ACTION_VIEW link, else the builder's route). What the game sends on to the club goes to Dart on GAME_CHANNEL.
 */
class SNSFlutterActivity : FlutterActivity() {

    /**
     * Defaults to false, so screens opened without the extra keep the system transitions.
     */
    private val overrideTransition: Boolean
        get() = intent.getBooleanExtra("is_override_transition", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, once FlutterActivity has attached its engine, so sendToDart
        // finds it from here on.
        current = WeakReference(this)
        if (overrideTransition) {
            // Only the enter animation is replaced; 0 gives the leaving screen no animation.
            overridePendingTransition(AnimIds.enterAnim, 0)
        }
        TLog.i(TAG, "onCreate route=$initialRoute query=$initQuery")
    }

    /**
     * Returning null makes FlutterActivity create its own engine for this screen.
     */
    override fun provideFlutterEngine(context: Context): FlutterEngine? =
        if (PBConfigMgr.getInstance().isSwitchOn(SwitchBit.ENABLE_CACHE_FLUTTER_ENGINE)) {
            FlutterEngineHolder.obtain(context)
        } else {
            null
        }

    /**
     * A VIEW intent's data, such as a shortcut link, wins over the builder's route, and the whole
     * uri string, query included, becomes the route.
     */
    override fun getInitialRoute(): String? {
        val data = intent.data
        if (Intent.ACTION_VIEW == intent.action && data != null) {
            return data.toString()
        }
        return super.getInitialRoute()
    }

    override fun finish() {
        // The exit animation must be set right after finish to apply to this close.
        super.finish()
        if (overrideTransition) {
            overridePendingTransition(0, AnimIds.exitAnim)
        }
    }

    override fun onDestroy() {
        // Compared by identity, so an older screen being destroyed does not clear a newer one that
        // already registered.
        if (current?.get() === this) {
            current = null
        }
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SNSFlutterActivity"
        /**
         * The channel name Dart must listen on for game events.
         */
        const val GAME_CHANNEL = "cyriren/game_event"

        /** The query of the route the club was last launched with. */
        @JvmField
        var initQuery: String? = null

        /** Marks a route opened by launchSdkPage. */
        const val sdkKey: String = "from=sdk"

        private var current: WeakReference<SNSFlutterActivity>? = null

        /** Sends a game event to the club's Dart code, when the club is open. */
        @JvmStatic
        fun sendToDart(method: String, arguments: Any?): Boolean {
            // A collected reference or a screen without an attached engine both give null, and the
            // event is dropped.
            val engine = current?.get()?.flutterEngine
            if (engine == null) {
                TLog.w(TAG, "club not open, drop $method")
                return false
            }
            // Platform channel calls must be made on the main thread; a new channel object on the
            // same name reaches the same Dart handler, and no reply is awaited.
            MethodChannel(engine.dartExecutor, GAME_CHANNEL).invokeMethod(method, arguments)
            return true
        }

        /** The game's replies about the WoW map download (DownloadWoWMapRtn...), for the club. */
        @JvmStatic
        fun handleWoWMapEvent(cmdJson: String) {
            // Passes the command JSON unchanged as the argument of onWoWMapEvent; it is dropped
            // when the club is closed.
            sendToDart("onWoWMapEvent", cmdJson)
        }
    }
}
