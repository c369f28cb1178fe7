/*
 * Checks that the crash guard does not recurse when a handler installed after it forwards back to
 * it. The guard is re-topped over that handler, one exception is raised through the guard, and the
 * callback must have been asked exactly once. The default handler is restored in finally, so later
 * tests run with the original one.
 */
package com.alletia.cyriren.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashHandlerGuardTest {
    @Test
    fun aLaterHandlerThatHandsBackToTheGuardIsNotCalledInALoop() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var asked = 0
        CrashHandlerGuard.init(object : CrashHandlerGuard.Callback {
            override fun onUncaughtException(thread: Thread, exception: Throwable): Boolean {
                asked++
                return true
            }
        })
        try {
            CrashHandlerGuard.ensureAtTop()
            // another SDK installs its handler later and hands on to the guard; an activity start re-tops the guard
            Thread.setDefaultUncaughtExceptionHandler { thread, e -> CrashHandlerGuard.uncaughtException(thread, e) }
            CrashHandlerGuard.ensureAtTop()
            CrashHandlerGuard.uncaughtException(Thread.currentThread(), IllegalStateException("crash"))
            assertEquals(1, asked)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
