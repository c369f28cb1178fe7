/*
 * priority holds android.util.Log priority numbers, so FATAL maps to 7, Log.ASSERT.
 */
package com.alletia.common.log

/** Log levels; the ordinals are the numbers the Dart side sends (VERBOSE=0 ... FATAL=5). */
enum class Level(val priority: Int) {
    VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6), FATAL(7)
}
