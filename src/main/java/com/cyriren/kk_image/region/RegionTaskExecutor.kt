/*
 * Queues region decodes onto one shared worker thread, so they run strictly one after another in
 * the order they were submitted.
 */
package com.cyriren.kk_image.region

import java.util.concurrent.Executors

/** The background thread that region decodes run on, one at a time. */
object RegionTaskExecutor {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "kk_image_region") }

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
