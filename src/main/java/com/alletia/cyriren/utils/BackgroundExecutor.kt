package com.alletia.cyriren.utils

import java.util.concurrent.Executors

/** One shared pool for background work (image preloads, notifications). */
object BackgroundExecutor {
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "bg-executor").apply { isDaemon = true } }

    fun execute(task: Runnable) = pool.execute(task)
}
