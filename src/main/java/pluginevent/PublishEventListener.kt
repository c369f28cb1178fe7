/*
 * A single-method callback, so a Kotlin lambda can serve as the publisher's event listener.
 */
package pluginevent

/** Receives the feed publisher's events: a name and `{msg, code, progress, task_id}`. */
fun interface PublishEventListener {
    fun onEvent(name: String, params: Map<String, String>)
}
