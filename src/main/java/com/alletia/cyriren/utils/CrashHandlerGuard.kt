/*
 * Guards the default uncaught-exception handler. ensureAtTop installs the guard and remembers the
 * handler it displaced, and attachLifecycleGuard repeats this on every activity creation. Each
 * crash goes through the callback set by init. previous is the latest displaced handler and
 * normally gets the exception; original is the first ever displaced and is used only on re-entry.
 */
package com.alletia.cyriren.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.alletia.common.log.TLog

/**
 * The process's uncaught-exception handler: it asks the callback first; true hands the exception on to the
 * handler that was there before (which ends the process), false swallows it. Kept at the top of the chain
 * when other code installs its own handler later.
 */
object CrashHandlerGuard : Thread.UncaughtExceptionHandler {
    interface Callback {
        fun onUncaughtException(thread: Thread, exception: Throwable): Boolean
    }

    private var callback: Callback? = null
    private var previous: Thread.UncaughtExceptionHandler? = null
    private var original: Thread.UncaughtExceptionHandler? = null
    private var installed = false
    /**
     * Marks, per thread, that the guard is already passing an exception down the chain.
     */
    private val handing = ThreadLocal<Boolean>()

    @JvmStatic
    fun init(callback: Callback) {
        this.callback = callback
    }

    /** Installs the guard as the default handler, wrapping whatever handler is there now. */
    @JvmStatic
    @Synchronized
    fun ensureAtTop() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        if (current === this) return
        if (!installed) {
            // original is taken on the first install only and is never replaced afterwards.
            installed = true
            original = current
        }
        // previous is refreshed on every install, so a handler set after the guard becomes the
        // next link in the chain.
        previous = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    /** Puts the guard back on top each time an activity is created. */
    @JvmStatic
    fun attachLifecycleGuard(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = ensureAtTop()
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        if (handing.get() == true) {
            // Re-entry on the same thread means the chain led back to the guard, for example
            // through a later handler that wraps it. Going straight to original ends the loop.
            original?.uncaughtException(thread, exception)
            return
        }
        val exit = try {
            callback?.onUncaughtException(thread, exception) ?: true
        } catch (t: Throwable) {
            TLog.e("CrashHandlerGuard", "callback failed", t)
            // A callback that throws counts as true, so the crash is passed on, not swallowed.
            true
        }
        if (exit) {
            handing.set(true)
            try {
                previous?.uncaughtException(thread, exception)
            } finally {
                handing.remove()
            }
        } else {
            TLog.e("CrashHandlerGuard", "uncaught exception swallowed on ${thread.name}", exception)
        }
    }
}
