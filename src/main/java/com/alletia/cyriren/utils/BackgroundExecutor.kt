/*
 * Uses a cached pool: idle threads are reused, new ones start when all are busy, and there is no
 * cap. Threads are daemons named cyriren-bg-1, cyriren-bg-2 and so on, so they never keep the JVM
 * alive.
 */
package com.alletia.cyriren.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** The app's shared pool for short background jobs (image loads, file work). */
object BackgroundExecutor {
    private val count = AtomicInteger()
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "cyriren-bg-${count.incrementAndGet()}").apply { isDaemon = true }
    }

    @JvmStatic
    fun execute(task: Runnable) = pool.execute(task)
}
